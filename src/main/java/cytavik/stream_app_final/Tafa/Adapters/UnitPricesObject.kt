/*
 * A mutable list of price items, each pairing an amount and period with a unit.
 */
package cytavik.stream_app_final.Tafa.Adapters

class UnitPricesObject(): ArrayList<UnitPricesObjectItem>()
