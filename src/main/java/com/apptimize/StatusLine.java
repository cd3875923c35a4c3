/*
 * Parses one response status line into a numeric code and an optional message, and prints it back.
 * parse accepts one of two prefixes, takes the next three characters as the code and the text
 * after a following space as the message. Any mismatch throws ProtocolException carrying the
 * offending line.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a three-digit status code and the message that follows it.
 */
public final class StatusLine {
    /** The status code. */
    public final int statusCode;
    /** The text after the status code, possibly empty. */
    public final String reasonPhrase;
    /**
     * Read once per parse call; when 0, a matched prefix leaves the labeled block, otherwise the
     * next check still runs.
     */
    static int controlFlag;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public static StatusLine parse(String responseLine) throws ProtocolException {
        int flag = controlFlag;
        // Null input returns null rather than throwing, so callers must check the result.
        if (responseLine == null) {
            return null;
        }
        int indexOfCodeStart;
        parsePrefix:
        {
            if (responseLine.startsWith(strings[6])) {
                // This prefix must be followed by a space at index 8, so the code begins at index
                // 9; an 8-character line fails here.
                if (responseLine.length() < 9 || responseLine.charAt(8) != ' ') {
                    throw new ProtocolException(strings[5] + responseLine);
                }
                indexOfCodeStart = 9;
                if (flag == 0) {
                    break parsePrefix;
                }
            }
            if (responseLine.startsWith(strings[1])) {
                // The other accepted prefix puts the code at index 4.
                indexOfCodeStart = 4;
                if (flag == 0) {
                    break parsePrefix;
                }
            }
            throw new ProtocolException(strings[0] + responseLine);
        }
        // Three code characters are required; with the code at index 9, a line shorter than 12
        // characters is rejected.
        if (responseLine.length() < indexOfCodeStart + 3) {
            throw new ProtocolException(strings[4] + responseLine);
        }
        int responseCode;
        String responseMessage;
        try {
            responseCode = Integer.parseInt(responseLine.substring(indexOfCodeStart, indexOfCodeStart + 3));
            responseMessage = "";
        } catch (NumberFormatException e) {
            // Non-numeric code characters are reported as ProtocolException instead of
            // NumberFormatException.
            throw new ProtocolException(strings[3] + responseLine);
        }
        // Parse response message
        if (responseLine.length() > indexOfCodeStart + 3) {
            // With the code at index 9, a 12-character line has no message, while a longer one
            // needs a space at index 12 and its message starts at index 13.
            if (responseLine.charAt(indexOfCodeStart + 3) != ' ') {
                throw new ProtocolException(strings[2] + responseLine);
            }
            responseMessage = responseLine.substring(indexOfCodeStart + 4);
        }
        return new StatusLine(responseCode, responseMessage);
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // Parsed lines always carry a non-null message, so code 200 with an empty message prints
        // as "200 " with a trailing space.
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

    // Stored strings are masked with a repeating five-value XOR key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Declared after decode but still filled during class initialization, before parse can run.
     */
    private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
}
