/*
 * Checks SubtitleParser on inline inputs. detect picks a Format from the text's leading marker.
 * parse returns a pair whose second element holds the Entry cues, with times rewritten as
 * zero-padded HH:MM:SS,mmm. secondsToSrt and decodeXml are tested directly, and one test covers
 * AiSubtitleProtocol.parseData. No state is shared between tests.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.engine.SubtitleParser.Entry
import com.jalnorix.app.engine.SubtitleParser.Format
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The subtitle formats' rules: detection, BOM, line endings, markup, entities and times. */
class SubtitleParserTest {
    @Test
    fun aiSubtitleItemsUnderTheTextKeysAreNotTakenForText() {
        // The item's own text key becomes the TimedItem text, not the first SubtitleData field,
        // which stays null. The integer times 1 and 2 become 1.0 and 2.0.
        val data = AiSubtitleProtocol.parseData(JSONObject("{\"data\":{\"subtitle\":[{\"start\":1,\"end\":2,\"text\":\"Hi\"}]}}"))
        assertEquals(AiSubtitleClient.SubtitleData(null, listOf(AiSubtitleClient.TimedItem(1.0, 2.0, "Hi"))), data)
        // An empty list is no content, so the task is not taken as done.
        assertFalse(AiSubtitleProtocol.parseData(JSONObject("{\"result\":[]}")).hasContent())
    }

    @Test
    fun detectsEachFormat() {
        assertEquals(Format.SRT, SubtitleParser.detect("1\n00:00:01,000 --> 00:00:02,000\nHi\n"))
        assertEquals(Format.VTT, SubtitleParser.detect("\uFEFFWEBVTT\n\n00:01.000 --> 00:02.000\nHi\n"))
        assertEquals(Format.ASS, SubtitleParser.detect("[Script Info]\nTitle: x\n"))
        // The WEBVTT word here sits inside the cue text, after the BOM and a cue number, so it
        // does not make the file VTT.
        assertEquals(Format.SRT, SubtitleParser.detect("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nNot WEBVTT\n"))
    }

    @Test
    fun srtWithBomAndCrlfGivesEveryCue() {
        // Fractions are read as the leading digits of milliseconds: 4,5 gives 04,500 and 05,25
        // gives 05,250. Short fields are padded, so 0:0:4 becomes 00:00:04. Trailing spaces are
        // trimmed, and a run of blank lines still ends only one cue.
        val srt = "\uFEFF1\r\n00:00:01,500 --> 00:00:03,000\r\nHello world  \r\nsecond line\r\n\r\n\r\n" +
            "2\r\n0:0:4,5 --> 00:00:05,25\r\nGood morning\r\n"
        assertEquals(
            listOf(
                Entry(1, "00:00:01,500", "00:00:03,000", "Hello world\nsecond line"),
                Entry(2, "00:00:04,500", "00:00:05,250", "Good morning"),
            ),
            SubtitleParser.parse(srt).second,
        )
    }

    @Test
    fun vttDropsHeaderSettingsAndMarkup() {
        // The text after WEBVTT, the NOTE block, the cue id and the align setting are all dropped.
        // The mm:ss.mmm times gain a 00 hour. Voice and italic tags are stripped, <br/> becomes a
        // newline, and named and numeric entities are decoded.
        val vtt = "WEBVTT Kind: captions\n\nNOTE a note\n\ncue-1\n00:01.000 --> 00:02.500 align:start\n" +
            "<v Ann>Tom &amp; Jerry</v><br/>&#20320;&#22909;\n\n01:00:03.000 --> 01:00:04.000\n<i>Bye</i> &lt;3\n"
        assertEquals(
            listOf(
                Entry(1, "00:00:01,000", "00:00:02,500", "Tom & Jerry\n你好"),
                Entry(2, "01:00:03,000", "01:00:04,000", "Bye <3"),
            ),
            SubtitleParser.parse(vtt).second,
        )
    }

    @Test
    fun assDropsOverrideCodesAndBreaksLines() {
        // ASS times use centiseconds, so 1.50 gives 01,500. The comma inside the text survives,
        // override blocks in braces vanish, and \N becomes a newline.
        val ass = "[Script Info]\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
            "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\an8\\b1}Hello, world\\Nagain{\\b0}\n"
        assertEquals(listOf(Entry(1, "00:00:01,500", "00:00:03,000", "Hello, world\nagain")), SubtitleParser.parse(ass).second)
    }

    @Test
    fun secondsBecomeSrtTimes() {
        // Negative seconds clamp to zero, and 3661.25 splits into 1 h, 1 min, 1 s and 250 ms.
        assertEquals("00:00:00,000", SubtitleParser.secondsToSrt(-2.0))
        assertEquals("00:00:01,500", SubtitleParser.secondsToSrt(1.5))
        assertEquals("01:01:01,250", SubtitleParser.secondsToSrt(3661.25))
        // An uppercase <BR> counts as a line break as well.
        assertEquals("a & b\nc", SubtitleParser.decodeXml("a &amp; b<BR>c"))
    }
}
