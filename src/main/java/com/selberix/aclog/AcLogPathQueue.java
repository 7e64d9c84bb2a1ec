/*
 * Keeps recent pages in one queue shared by the whole process; items read it to fill ac_from1 and
 * ac_from2, as the page-view tests show.
 */
package com.selberix.aclog;

import java.util.List;

/**
 * The pages the user went through, shared by every item. Only the last two are ever read.
 */
public final class AcLogPathQueue {
    private static final AcLogPathQueue instance = new AcLogPathQueue();

    private final FixedSizeQueue paths = new FixedSizeQueue(2);

    private AcLogPathQueue() {
    }

    public static AcLogPathQueue getInstance() {
        return instance;
    }

    public void addFrom(String page) {
        paths.offer(page);
    }

    /**
     * 最近两个页面，索引0为最新页面
     */
    public List getLastTwoElement() {
        return paths.getLastTwoElement();
    }
}
