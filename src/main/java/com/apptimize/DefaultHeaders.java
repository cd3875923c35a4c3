/*
 * Builds a HashMap preloaded with three header entries. A static block fills KEYS by XOR-ing each
 * character of a working string with a repeating five-character key, and a state variable picks
 * which slot receives the result and which slot comes next. The slots are filled in the order 0,
 * 1, 2, and then the loop exits. The constructor relies on all three slots being set, because it
 * puts each key with a value from HeaderValues.value().
 */
package com.apptimize;

import java.util.HashMap;

final class DefaultHeaders extends HashMap<String, String> {
    private static final String[] KEYS = new String[3];

    static {
        String[] out = KEYS;
        int i = 0;
        String outString = "";
        // c holds the state chosen on the previous pass. The starting value -1 falls to the
        // default case, which stores slot 0 and moves to state 0.
        int c = -1;
        decode:
        while (true) {
            int prevC = c;
            char[] outputs = outString.toCharArray();
            int n = outputs.length;
            int limit = 0;
            // Each character is XOR-ed with a five-character key.
            while (limit < n) {
                char currentChar = outputs[limit];
                char chart;
                // The key index is limit % 5, so positions 0, 5, 10 and so on all use the same key
                // character.
                switch (limit % 5) {
                    case 0:
                        chart = '?';
                        break;
                    case 1:
                        chart = '\u0017';
                        break;
                    case 2:
                        chart = '\t';
                        break;
                    case 3:
                        chart = '\u0010';
                        break;
                    default:
                        chart = 'l';
                        break;
                }
                outputs[limit] = (char) (currentChar ^ chart);
                limit++;
            }
            String concat = new String(outputs).intern();
            // States advance -1 → 0 → 1: slot 0 is stored first, then slot 1, and slot 2 is stored
            // before the labelled break ends the loop.
            switch (prevC) {
                case 0:
                    out[i] = concat;
                    out = KEYS;
                    i = 2;
                    outString = "";
                    c = 1;
                    break;
                case 1:
                    out[i] = concat;
                    break decode;
                default:
                    out[i] = concat;
                    out = KEYS;
                    i = 1;
                    outString = "";
                    c = 0;
            }
        }
    }

    DefaultHeaders() {
        // Keys are put in the order 2, 0, 1. HashMap keeps no insertion order, so this order
        // matters only if two keys are equal, in which case the later put wins.
        put(KEYS[2], HeaderValues.value());
        put(KEYS[0], HeaderValues.value());
        put(KEYS[1], HeaderValues.value());
    }
}
