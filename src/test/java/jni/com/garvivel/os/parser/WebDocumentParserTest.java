package jni.com.garvivel.os.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class WebDocumentParserTest {

	private static final int ALL = WebDocumentParser.DOCUMENT_ALL_TEXT | WebDocumentParser.DOCUMENT_PICS
			| WebDocumentParser.DOCUMENT_LINKS | WebDocumentParser.DOCUMENT_SCRIPT;

	@Test
	public void fillsTitleMetaPicsAndVisibleText() {
		String html = "<!DOCTYPE html><html><head><TITLE> Caf\u00e9 &amp; \n th\u00e9 </TITLE>"
				+ "<meta name=\"Keywords\" content=\"jeux, cartes\">"
				+ "<meta name=description content='Le caf&eacute; du coin'>"
				+ "<meta http-equiv=\"PICS-Label\" content='(PICS-1.1 \"http://www.icra.org/ratingsv02.html\" l r (nz 1))'>"
				+ "<script>var hidden = \"<p>no</p>\";</script><style>p { color: red }</style></head>"
				+ "<body><!-- note --><p>Bon<b>jour</b>&nbsp;le&#32;monde</p><div>fin &lt;3</div>"
				+ "<a href=\"/a?x=1&amp;y=2\">lien</a></body></html>\0\0";
		WebDocument wd = WebDocumentParser.parse(html.getBytes(StandardCharsets.ISO_8859_1), 0, null, ALL);

		assertEquals("Caf\u00e9 & th\u00e9", wd.title);
		assertEquals("jeux, cartes", wd.keywords);
		assertEquals("Le caf\u00e9 du coin", wd.description);
		assertEquals("(PICS-1.1 \"http://www.icra.org/ratingsv02.html\" l r (nz 1))", wd.pics);
		assertEquals("Bonjour le monde fin <3 lien", wd.text);
		assertEquals("var hidden = \"<p>no</p>\";", wd.script);
		assertEquals(Arrays.asList("/a?x=1&y=2"), wd.links);
		assertNull(wd.images);
	}

	@Test
	public void decodesTheGivenCharsetAndFillsOnlyWhatIsAsked() {
		byte[] page = "<title>\u00e9t\u00e9</title><p>\u0444\u0438\u043b\u044c\u043c</p>".getBytes(StandardCharsets.UTF_8);
		WebDocument wd = WebDocumentParser.parse(page, page.length, "UTF-8", WebDocumentParser.DOCUMENT_TEXT);
		assertNull(wd.title);
		assertEquals("\u0444\u0438\u043b\u044c\u043c", wd.text);
		assertEquals("\u00e9t\u00e9", WebDocumentParser.parse(page, 0, "UTF-8", WebDocumentParser.DOCUMENT_TITLE).title);
	}
}
