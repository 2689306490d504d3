package com.zentatec.main.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Simple FIFO queue backed by a Vector.
 */
public final class Queue extends Vector {

    /**
     * default constructor
     */
    public Queue() {
        super();
    }

    /**
     * Constructor for given initial capacity
     * 
     * @param capacity
     */
    public Queue(final int capacity) {
        super(capacity);
    }

    /**
     * Constructor for a given vector
     * 
     * @param vector
     */
    public Queue(final Vector vector) {
        // Elements are enqueued in the vector's order, so the vector's first element becomes the
        // head. Capacity is preset to the vector's size.
        this(vector.size());
        for (final Enumeration e = vector.elements(); e.hasMoreElements();) {
            final Object s = e.nextElement();
            this.enqueue(s);
        }
    }

    /**
     * takes the head object from this vector and remove it from queue
     * 
     * @return Head object; throws if the queue is empty.
     */
    public final Object dequeue() {
        // Removing index 0 shifts every remaining element, so dequeue takes time proportional to
        // the queue length.
        final Object o = this.elementAt(0);
        this.removeElementAt(0);
        return o;
    }

    /**
     * adds an object to the end of the queue
     * 
     * @param obj
     *            to enqueue
     */
    public final void enqueue(final Object obj) {
        this.addElement(obj);
    }

    /**
     * takes the head object from this vector
     * 
     * @return Head object; throws if the queue is empty.
     */
    public final Object peek() {
        // Leaves the head in place.
        return this.elementAt(0);
    }
}
