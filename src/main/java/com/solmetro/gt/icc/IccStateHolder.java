package com.solmetro.gt.icc;

/**
 * The ICC state: 0 idle, 1 intent saved, 2 processing, 4 request sent, 5 activation message sent,
 * 6 bring to front, 7 stream push, 8 connection request.
 */
public class IccStateHolder {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
