/*
 * Builds a tagged PDF/A document with PDFBox. create sets metadata, the sRGB output intent, the
 * language and a structure tree with a single Document element. addPage hands out one TaggedCanvas
 * per page. save turns the per-page element lists into the parent tree and writes the file
 * atomically. Only one canvas is open at a time, because opening the next page or saving closes
 * the previous one. After save, further pages or saves are refused, but close is still needed to
 * release the PDFBox document.
 */
package de.cybelio.pruefstand.report.pdf;

import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDNumberTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDParentTreeValue;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/**
 * Ein getaggtes PDF/A-Dokument im Aufbau: Dokumentinformation und
 * XMP-Metadaten, sRGB-Ausgabebedingung, Sprache und Strukturbaum.
 *
 * <p>Die Baumteile jeder Seite werden gesammelt; der Parent-Baum wird erst
 * beim Speichern gebaut.
 */
public final class PdfaDocument implements Closeable {

    public static final String TITLE = "Abgleich konvertierter Dateien";
    /** PDF/A-2a mit PDF/UA-1 ist die Standardzusage. */
    public static final PdfaClaim CLAIM = PdfaClaim.PDFA_2A_UA1;
    public static final String LANGUAGE = "de-DE";

    /** Ausgabebedingung des eingebetteten sRGB-Profils. */
    private static final String OUTPUT_CONDITION = "sRGB IEC61966-2.1";

    private final PDDocument doc;
    private final PdfFonts fonts;
    private final PDStructureTreeRoot structureRoot;
    private final TagNode root;
    /** Je Seite ihre Baumteile — der Parentbaum wird beim Speichern gebaut. */
    private final List<List<PDStructureElement>> parents = new ArrayList<>();

    /**
     * The canvas of the last added page, or null once addPage, save or close has closed it.
     */
    private TaggedCanvas current;
    private boolean saved;

    private PdfaDocument(PDDocument doc, PdfFonts fonts, PDStructureTreeRoot structureRoot,
            TagNode root) {
        this.doc = doc;
        this.fonts = fonts;
        this.structureRoot = structureRoot;
        this.root = root;
    }

    public static PdfaDocument create(String title, Instant created) throws IOException {
        return create(title, created, CLAIM);
    }

    /** Öffnet ein Dokument für die angegebene Zusage. */
    static PdfaDocument create(String title, Instant created, PdfaClaim claim)
            throws IOException {
        PDDocument doc = new PDDocument();
        // If any step below throws, the catch closes this PDDocument before rethrowing, so a
        // failed create leaves no open document behind.
        try {
            doc.setVersion(1.7f);
            String creator = "Doconform Prüfstand " + Version.current();
            String producer = "Apache PDFBox " + org.apache.pdfbox.util.Version.getVersion();
            // The document information and the XMP packet get the same title, creator, producer
            // and date, so the two metadata sets agree as PDF/A requires.
            information(doc, title, creator, producer, created);

            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            PDMetadata metadata = new PDMetadata(doc);
            metadata.importXMPMetadata(XmpPacket.build(title, creator, producer, created,
                    claim));
            catalog.setMetadata(metadata);
            catalog.addOutputIntent(outputIntent(doc));
            catalog.setLanguage(LANGUAGE);
            PDViewerPreferences viewer = new PDViewerPreferences(new COSDictionary());
            // Viewers show the title instead of the file name, as PDF/UA requires.
            viewer.setDisplayDocTitle(true);
            catalog.setViewerPreferences(viewer);

            PDMarkInfo markInfo = new PDMarkInfo();
            markInfo.setMarked(true);
            catalog.setMarkInfo(markInfo);
            PDStructureTreeRoot structureRoot = new PDStructureTreeRoot();
            catalog.setStructureTreeRoot(structureRoot);
            // The structure root gets this one Document element, which root() exposes as a
            // TagNode.
            PDStructureElement document = new PDStructureElement(TagType.DOCUMENT.pdfName(),
                    structureRoot);
            structureRoot.appendKid(document);

            return new PdfaDocument(doc, PdfFonts.load(doc), structureRoot,
                    new TagNode(TagType.DOCUMENT, document));
        } catch (IOException | RuntimeException e) {
            doc.close();
            throw e;
        }
    }

    public PdfFonts fonts() {
        return fonts;
    }

    public TagNode root() {
        return root;
    }

    /** Schliesst eine evtl. noch offene Seite ab und gibt einen Kanvas auf die nächste. */
    public TaggedCanvas addPage() throws IOException {
        // Adding a page after save throws. The previous canvas is closed first, so only one page
        // is open at a time.
        requireOpen();
        closeCurrent();
        PDPage page = new PDPage(PDRectangle.A4);
        // Schlüssel der Seite im Parent-Baum.
        page.setStructParents(parents.size());
        // Tab-Reihenfolge folgt der Struktur.
        page.getCOSObject().setItem(COSName.getPDFName("Tabs"), COSName.S);
        doc.addPage(page);
        // The list's index equals the StructParents key just set; for example, the third page gets
        // key 2 and list 2. The canvas receives this list, and writeParentTree later stores its
        // elements under that key.
        List<PDStructureElement> pageParents = new ArrayList<>();
        parents.add(pageParents);
        current = new TaggedCanvas(doc, page, fonts, pageParents);
        return current;
    }

    public int pageCount() {
        return parents.size();
    }

    /**
     * Baut den Parent-Baum und schreibt die Datei. Verlangt mindestens eine
     * Seite; danach ist das Dokument abgeschlossen.
     */
    public void save(Path target) throws IOException {
        requireOpen();
        // A document without pages is rejected before anything is closed or written.
        if (parents.isEmpty()) {
            throw new IllegalStateException("Ein Dokument ohne Seiten lässt sich nicht speichern");
        }
        // The open canvas is closed before its page's list is read into the parent tree.
        closeCurrent();
        writeParentTree();
        AtomicFiles.write(target, out -> doc.save(out));
        saved = true;
    }

    @Override
    public void close() throws IOException {
        // The PDFBox document is closed even when closing the canvas throws. After save, current
        // is already null.
        try {
            closeCurrent();
        } finally {
            doc.close();
        }
    }

    private void writeParentTree() {
        // Builds a flat Nums array of key/value pairs; for example, two pages give [0 [..] 1
        // [..]]. Each value holds that page's elements in list order, and the keys are the indexes
        // addPage set as StructParents.
        COSArray nums = new COSArray();
        for (int page = 0; page < parents.size(); page++) {
            COSArray array = new COSArray();
            for (PDStructureElement element : parents.get(page)) {
                array.add(element.getCOSObject());
            }
            nums.add(COSInteger.get(page));
            nums.add(array);
        }
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.NUMS, nums);
        structureRoot.setParentTree(new PDNumberTreeNode(dict, PDParentTreeValue.class));
        // Keys run from 0 to page count minus one, so the next free key is the page count.
        structureRoot.setParentTreeNextKey(parents.size());
    }

    private void closeCurrent() throws IOException {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    private void requireOpen() {
        if (saved) {
            throw new IllegalStateException("Das Dokument ist bereits gespeichert");
        }
    }

    private static void information(PDDocument doc, String title, String creator, String producer,
            Instant created) {
        PDDocumentInformation info = doc.getDocumentInformation();
        info.setTitle(title);
        info.setCreator(creator);
        info.setProducer(producer);
        // The date is cut to whole seconds and fixed to UTC, and creation and modification share
        // this one value.
        Calendar date = GregorianCalendar.from(
                created.truncatedTo(ChronoUnit.SECONDS).atZone(ZoneOffset.UTC));
        info.setCreationDate(date);
        info.setModificationDate(date);
    }

    private static PDOutputIntent outputIntent(PDDocument doc) throws IOException {
        // The sRGB profile comes from the Java runtime and is embedded. The same condition string
        // fills info, condition and identifier.
        byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        PDOutputIntent intent = new PDOutputIntent(doc, new ByteArrayInputStream(profile));
        intent.setInfo(OUTPUT_CONDITION);
        intent.setOutputCondition(OUTPUT_CONDITION);
        intent.setOutputConditionIdentifier(OUTPUT_CONDITION);
        return intent;
    }
}
