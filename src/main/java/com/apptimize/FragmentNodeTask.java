/*
 * Runnable that looks up a fragment handle from a fixed string decoded at class load, the captured
 * fragment's runtime class and its position. It then reports that handle, together with the
 * adapter listener's root view, to the root-node listener. The fragment object itself is not
 * passed on, only its class.
 */
package com.apptimize;

class FragmentNodeTask extends BaseRunnable {
    private static final String offsetString;
    final Object fragment;
    final int position;
    final ChangeListener rootNode;
    final ChangeListener adapter;

    static {
        offsetString = decode("");
    }

    FragmentNodeTask(ChangeListener adapter, Object fragment, int position, ChangeListener rootNode) {
        this.adapter = adapter;
        this.fragment = fragment;
        this.position = position;
        this.rootNode = rootNode;
    }

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // getClass is called on the captured fragment, so a null fragment throws
        // NullPointerException here. The position is boxed because find takes an Integer. The root
        // view is read from the adapter listener at run time, not at construction.
        this.rootNode.onChange(FragmentHandle.find(offsetString, this.fragment.getClass(), null, Integer.valueOf(this.position)), this.adapter.rootView);
    }
}
