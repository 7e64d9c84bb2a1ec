/*
 * Keeps at most maxSize objects in insertion order, dropping the oldest ones from the head when an
 * offer overflows it. Index 0 is the oldest element. All public access locks the instance, and
 * getAt is only called while that lock is held.
 */
package com.selberix.aclog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * FixedSizeQueue 定长队列，当队列满了时，会自动删掉最旧的元素，使该队列的元素都是最近的元素
 */
public final class FixedSizeQueue {

    /**数据*/
    private List items = new LinkedList();
    /**队列的最大长度*/
    private int maxSize;

    /**
     * 构造一个定长队列
     * @param maxSize : 队列的最大长度
     */
    public FixedSizeQueue(int maxSize) {
        // Stored before the check, but a zero or negative size still fails the constructor, so no
        // queue exists without at least one slot.
        this.maxSize = maxSize;
        if (this.maxSize <= 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    private Object getAt(int index) {
        Object item = null;
        if (this.items != null) {
            if (index >= 0 && index < this.items.size()) {
                item = this.items.get(index);
            }
        }

        return item;
    }

    final synchronized void removeAt(int index) {
        if (this.items != null && index >= 0 && index < this.items.size()) {
            this.items.remove(index);
        }
    }

    public final synchronized Object element(int index) {
        return getAt(index);
    }

    /***
     * 获取最近两次元素
     * @return : 最近两次元素，索引0为最后一个元素，索引1为倒数第二个元素
     */
    public final List getLastTwoElement() {
        List elements = null;
        synchronized (this) {
            // Index 0 holds the newest element and index 1 the one before it. For example, a queue
            // of a, b, c yields [c, b]; a queue of one element yields a list of one, and an empty
            // queue yields an empty list.
            elements = new ArrayList(2);
            int size = items.size();
            if (size >= 2) {
                //取倒数第一个放入0索引,倒数第2个放入1索引
                elements.add(getAt(size - 1));
                elements.add(getAt(size - 2));
            } else if (size == 1) {
                elements.add(getAt(size - 1));
            }
        }
        return elements;
    }

    /**
     * 在队列尾部添加一个元素
     * @param item : 要插入的元素
     */
    public final void offer(Object item) {
        synchronized (this) {
            items.add(item);
            // Trims from the head after adding: with maxSize 3 and a, b, c, offering d leaves b,
            // c, d.
            while (items.size() > maxSize) {
                items.remove(0);
            }
        }
    }

    /**
     * 获取队列头部的元素，不会将其从队列中删除
     * @return : 队列头部的元素,当队列为空时返回 null
     */
    public final synchronized Object peek() {
        // peek returns the oldest element and leaves it in place.
        if (items.size() > 0) {
            return getAt(0);
        } else {
            return null;
        }
    }

    /**
     * 获取当前的队列长度
     * @return : 当前的队列长度
     */
    public final synchronized int size() {
        return this.items.size();
    }
}
