/*
 * Re-reads text under another charset: the text is encoded as bytes in the first charset and those
 * bytes are decoded in the second. The native side and the Java side name Polish letters through
 * different single-byte code pages, and this turns one form into the other.
 */
package pl.calbevel.motc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public final class EncodingUtil {
    private EncodingUtil() {
    }

    /**
     * Returns null for null text, an unknown charset, or text or bytes that one of the two
     * charsets cannot map.
     */
    public static String convert(String text, String from, String to) {
        if (text == null) {
            return null;
        }
        try {
            ByteBuffer bytes = Charset.forName(from).newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
            return Charset.forName(to).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(bytes)
                    .toString();
        } catch (CharacterCodingException | IllegalCharsetNameException | UnsupportedCharsetException e) {
            return null;
        }
    }
}
