package com.apptimize;

class FragmentNodeTask extends BaseRunnable {
    private static final String offsetString;
    final Object val$fragment;
    final int val$pos;
    final ChangeListener val$rootNode;
    final ChangeListener adapter;

    static {
        offsetString = decode("");
    }

    FragmentNodeTask(ChangeListener fragmentNodeAdapter, Object obj, int i, ChangeListener changeListener) {
        this.adapter = fragmentNodeAdapter;
        this.val$fragment = obj;
        this.val$pos = i;
        this.val$rootNode = changeListener;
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
        this.val$rootNode.onChange(FragmentHandle.find(offsetString, this.val$fragment.getClass(), null, Integer.valueOf(this.val$pos)), this.adapter.rootView);
    }
}
