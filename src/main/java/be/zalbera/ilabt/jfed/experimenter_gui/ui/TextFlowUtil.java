/*
 * Converts plain text into a TextFlow in which detected URLs become clickable Hyperlinks and
 * everything else becomes Text nodes. A click opens the link through the injected BrowserUtil, and
 * a single shared instance serves all callers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;

import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TextFlowUtil {
	private static final Logger LOG = LoggerFactory.getLogger(TextFlowUtil.class);
	/**
	 * Only the URL link type is extracted, so email addresses and other kinds of link stay as
	 * plain text.
	 */
	private static final LinkExtractor LINK_EXTRACTOR =
			LinkExtractor.builder()
					.linkTypes(Collections.singleton(LinkType.URL))
					.build();
	private final BrowserUtil browserUtil;
	
	@Inject
	TextFlowUtil(BrowserUtil browserUtil) {
		this.browserUtil = browserUtil;
	}

	public TextFlow textWithUrlsToTextFlow(String text) {
		TextFlow result = new TextFlow();
		Iterable<LinkSpan> links = LINK_EXTRACTOR.extractLinks(text);
		// pos marks the end of the last consumed span; each loop emits the gap before the next
		// span, then the span itself. For text "A L B" with link L, this yields Text "A ", a
		// Hyperlink, and Text " B".
		int pos = 0;
		for (Iterator<LinkSpan> it = links.iterator(); it.hasNext(); ) {
			LinkSpan linkSpan = it.next();
			String textBeforeLink = text.substring(pos, linkSpan.getBeginIndex());
			if (!textBeforeLink.isEmpty())
				result.getChildren().add(new Text(textBeforeLink));
			String urlString = text.substring(linkSpan.getBeginIndex(), linkSpan.getEndIndex());
			try {
				// A span that the extractor accepts but java.net.URL rejects is kept as plain
				// Text, so no characters are lost.
				URL url = new URL(urlString);
				Hyperlink hyperlink = new Hyperlink(urlString);
				hyperlink.setOnAction(event->browserUtil.openUrlInBrowser(url));
				result.getChildren().add(hyperlink);
			} catch (MalformedURLException e) {
				LOG.warn("Could not parse URL! reverting to normal text");
				result.getChildren().add(new Text(urlString));
			}
			pos = linkSpan.getEndIndex();
		}
		// Covers the text after the last link, or the whole string when no links were found; empty
		// input returns an empty TextFlow.
		String rest = text.substring(pos);
		if (!rest.isEmpty())
			result.getChildren().add(new Text(rest));
		return result;
	}
}
