/*
 * Rewrites a DASH manifest so it lists only the chosen tracks, writes the result to outputPath and
 * then deletes the source file. The constructor unpacks each packed int key into a period,
 * adaptation set and representation id. filter parses the source into a DOM and removes every
 * Period that no key names. Inside the kept periods it removes AdaptationSets that no key names
 * for that period, and inside the kept sets it removes Representations that match no full key.
 * Matching uses id attributes, not element positions, and every failure reaches the caller as an
 * IOException.
 */
package com.ralronia.aegis.core.db;

import com.ralronia.aegis.core.util.VdoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class ManifestFilter {

    private final String sourcePath, outputPath;
    /**
     * One entry per requested key, in input order; a duplicate key changes nothing.
     */
    private final TrackKey[] tracks;

    public ManifestFilter(String sourcePath, String outputPath, int[] dlTrackKeys) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.tracks = new TrackKey[dlTrackKeys.length];
        for (int i=0; i<dlTrackKeys.length; i++) {
            int key = dlTrackKeys[i];
            // Each packed key yields the three ids that are compared against the manifest's id
            // attributes.
            int period = VdoUtils.unpackGroupIndex(key);
            int adapSet = VdoUtils.unpackItemIndex(key);
            int rep = VdoUtils.unpackTrackIndex(key);
            tracks[i] = new TrackKey(period, adapSet, rep);
        }
    }

    private void rewriteFile()
            throws IOException, ParserConfigurationException, SAXException, TransformerException, NumberFormatException {
        // The output is deleted before writing and the source after it, so equal paths would lose
        // the manifest.
        if (sourcePath.equals(outputPath)) {
            throw new IOException();    // sanity check
        }

        final InputStream source = openSource();
        final Document document;
        try {
            // The whole document is parsed and filtered in memory before anything is written, and
            // the source stream is closed even if parsing fails.
            document = filterDocument(source, tracks);
        } finally {
            source.close();
        }

        File outFile = new File(outputPath);
        // An old output file is removed first; if that delete fails the method stops before the
        // source is touched.
        if (outFile.exists()) {
            if (!outFile.delete()) {
                throw new IOException("del error");
            }
        }

        DOMSource domSource = new DOMSource(document);
        FileOutputStream outputStream = new FileOutputStream(outputPath, false);
        try {
            StreamResult result = new StreamResult(outputStream);
            // The no-argument transformer is an identity copy of the filtered DOM into the file.
            TransformerFactory.newInstance().newTransformer().transform(domSource, result);
        } finally {
            outputStream.close();
        }

        File oriFile = new File(sourcePath);
        // The output is complete at this point, so a failed delete of the source is only logged.
        if (!oriFile.delete()) {
            VdoUtils.logInfo("MEditor", "ori del error");
        }
    }

    private InputStream openSource() throws IOException {
        final File file = new File(sourcePath);
        // Checked here so that a missing source gives a plain IOException before any parsing.
        if (!file.exists()) {
            throw new IOException("no file");
        }
        return new FileInputStream(file);
    }

    public void filter() throws IOException {
        try {
            rewriteFile();
        } catch (IOException
                | ParserConfigurationException
                | TransformerException
                | SAXException
                | NumberFormatException e) {
            // Parser, transformer and number-format failures, and IOExceptions as well, are all
            // wrapped so that callers handle a single type.
            throw new IOException(e);
        }
    }

    private Document filterDocument(InputStream source, TrackKey[] keep)
            throws ParserConfigurationException, IOException, SAXException, NumberFormatException {
        // first validate inputs
        if (source == null) {
            throw new NullPointerException();
        }
        VdoUtils.logDebug("MEditor", "keep " + Arrays.toString(keep));

        // parse and find all <Period>s
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = factory.newDocumentBuilder();
        docBuilder.setErrorHandler(errorHandler);
        final Document document = docBuilder.parse(source);

        final NodeList children = document.getChildNodes();
        VdoUtils.logDebug("MEditor", children.getLength() + " nodes for doc " + document.getNodeName());
        for (int i=0; i<children.getLength(); i++) {
            VdoUtils.logDebug("MEditor", i + ": " + children.item(i).getNodeName());
        }

        // Periods are found at any depth by tag name; a manifest with none is rejected.
        final NodeList periods = document.getElementsByTagName("Period");
        VdoUtils.logDebug("MEditor", periods.getLength() + " periods");
        if (periods.getLength() < 1) {
            throw new IOException("no Period");
        }

        // extract & delete all non-matching nodes by navigating the hierarchy
        final HashSet<Integer> groupsToKeep = new HashSet<>();
        // Example: keys [0,1,3] and [0,2,0] keep only Period 0, AdaptationSets 1 and 2 in it,
        // Representation 3 of set 1 and Representation 0 of set 2.
        for (TrackKey key : keep) {
            groupsToKeep.add(key.period);
        }
        // Walks backwards because the NodeList is live: removing an element while walking forward
        // would shift the later ones down and skip them.
        for (int i=periods.getLength() - 1; i>=0; i--) {
            final Element period = (Element) periods.item(i);
            // A Period without an id attribute parses the empty string and throws
            // NumberFormatException, which filter turns into an IOException.
            final int pid = Integer.parseInt(period.getAttribute("id"));
            if (groupsToKeep.contains(pid)) {
                filterPeriod(pid, period, keep);
            } else {
                VdoUtils.logDebug("MEditor","deleting Period " + pid);
                period.getParentNode().removeChild(period);
            }
        }

        return document;
    }

    private void filterPeriod(int keepPid, Node period, TrackKey[] keepTracks)
            throws IOException, NumberFormatException {
        final NodeList adapSets = period.getChildNodes();
        // Child nodes include whitespace text, so only a Period with no child node at all fails
        // this check.
        if (adapSets.getLength() < 1) {
            throw new IOException("empty Period " + keepPid);
        }
        HashSet<Integer> adapSetsToKeep = new HashSet<>();
        for (TrackKey key : keepTracks) {
            if (key.period == keepPid) {
                // Only the sets named for this period are kept; the same set id under another
                // period does not count.
                adapSetsToKeep.add(key.adaptationSet);
            }
        }

        for (int i=adapSets.getLength() - 1; i>=0; i--) {
            Node child = adapSets.item(i);
            // Text and other elements are left in place; only AdaptationSet children are
            // candidates for removal.
            if (!child.getNodeName().equals("AdaptationSet")) {
                VdoUtils.logInfo("MEditor", "unexpected node " + child.getNodeName() + " found in period " + keepPid);
                continue;
            }
            Element adapSet = (Element) child;
            int adapSetId = Integer.parseInt(adapSet.getAttribute("id"));
            if (adapSetsToKeep.contains(adapSetId)) {
                // If none of the set ids listed for this period exists in the file, every
                // AdaptationSet is removed and the Period stays.
                filterAdaptationSet(keepPid, adapSetId, adapSet, keepTracks);
            } else {
                VdoUtils.logDebug("MEditor","deleting Period " + keepPid + " AdapSet " + adapSetId);
                adapSet.getParentNode().removeChild(adapSet);
            }
        }
    }

    private void filterAdaptationSet(int pid, int adapSetId, Node adapSet, TrackKey[] keepTracks)
            throws IOException, NumberFormatException {
        final NodeList reps = adapSet.getChildNodes();
        if (reps.getLength() < 1) {
            throw new IOException("empty AdaptationSet [" + pid + ", " + adapSetId + "]");
        }

        for (int i=reps.getLength() - 1; i>=0; i--) {
            Node child = reps.item(i);
            // Elements other than Representation, such as segment templates, are kept unchanged.
            if (!child.getNodeName().equals("Representation")) {
                VdoUtils.logDebug("MEditor", "skipping node " + child.getNodeName());
                continue;
            }
            Element rep = (Element) child;
            int repId = Integer.parseInt(rep.getAttribute("id"));
            TrackKey candidate = new TrackKey(pid, adapSetId, repId);
            boolean keepRep = false;
            // A Representation stays only if all three of its ids match a single key.
            for (TrackKey key : keepTracks) {
                if (key.equals(candidate)) {
                    keepRep = true;
                    break;
                }
            }
            if (keepRep) {
                VdoUtils.logDebug("MEditor", "keeping " + candidate.toString());
            } else {
                VdoUtils.logDebug("MEditor", "deleting " + candidate.toString());
                rep.getParentNode().removeChild(rep);
            }
        }
    }

    /**
     * Compared with equals in a linear scan only; it is never used as a hash key.
     */
    private static class TrackKey {
        final int period, adaptationSet, representation;

        TrackKey(int pid, int adapSet, int representation) {
            this.period = pid;
            this.adaptationSet = adapSet;
            this.representation = representation;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof TrackKey) {
                TrackKey key = (TrackKey) o;
                return key.period == period && key.adaptationSet == adaptationSet &&
                        key.representation == representation;
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[%d,%d,%d]", period, adaptationSet, representation);
        }
    }

    /**
     * Errors and warnings are logged and parsing goes on; only a fatal error is rethrown, which
     * ends docBuilder.parse with that exception.
     */
    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void error(SAXParseException exception) throws SAXException {
            VdoUtils.logInfo("MEditor", "error");
            exception.printStackTrace();
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            VdoUtils.logInfo("MEditor", "fatalError");
            exception.printStackTrace();
            throw exception;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            VdoUtils.logInfo("MEditor", "warning");
            exception.printStackTrace();
        }
    };

}
