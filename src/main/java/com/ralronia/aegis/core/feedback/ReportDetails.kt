/*
 * Holds one feedback reason and message and writes them as a JSON object, escaping both with
 * JSONObject.quote. equals and hashCode compare both fields, with the hash computed as 31 *
 * category + problem.
 */
package com.ralronia.aegis.core.feedback

import org.json.JSONObject

internal class ReportDetails(private val category: String, private val problem: String) {

    override fun toString(): String {
        return "{" +
                "\"category\":" + JSONObject.quote(category) + "," +
                "\"problem\":" + JSONObject.quote(problem) +
                "}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportDetails) return false
        val details = other
        return (category == details.category) && (problem
                == details.problem)
    }

    override fun hashCode(): Int {
        return 31 * category.hashCode() + problem.hashCode()
    }
}
