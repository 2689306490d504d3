/*
 * Keeps a doubly linked chain of nodes with a head, a tail and a count, and adds or drops nodes
 * only at either end. Subclasses supply the node type by extending Node and call the protected add
 * and remove methods. Readers walk the chain from getHead or getTail through getNext and getPrev.
 * Every list method locks one static object, so all lists share that lock, while each node guards
 * its own links with a separate lock.
 */
package com.zentatec.main.core.positioning.pedestrian;

public class DoubleLinkedList {

    private Node head;
    private Node tail;
    private int listCount;
    private static final Object lock = new Object();

    protected DoubleLinkedList() {

    }

    public void clear() {
        synchronized (lock) {
            listCount = 0;
            head = tail = null;
        }
    }

    /**
     * When the list is empty, the new node becomes both head and tail. Its prev link is not
     * touched, so it should arrive with no prev link.
     */
    protected void addFirst(Node newNode) {
        synchronized (lock) {
            newNode.setNext(head);
            if (head != null) {
                head.setPrev(newNode);
            }
            head = newNode;
            if (tail == null) {
                tail = head;
            }
            listCount++;
        }
    }

    protected void addLast(Node newNode) {
        synchronized (lock) {
            newNode.setPrev(tail);
            if (tail != null) {
                tail.setNext(newNode);
            }
            tail = newNode;
            if (head == null) {
                head = tail;
            }
            listCount++;
        }
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return listCount == 0;
        }
    }

    /**
     * Does nothing on an empty list. Removing the only node also nulls the tail, so head and tail
     * become null together and listCount returns to zero.
     */
    protected void removeFirst() {
        synchronized (lock) {
            if (head != null) {
                head = head.getNext();
                if (head != null) {
                    head.setPrev(null);
                } else {
                    tail = null;
                }
                listCount--;
            }
        }
    }

    protected void removeLast() {
        synchronized (lock) {
            if (tail != null) {
                tail = tail.getPrev();
                if (tail != null) {
                    tail.setNext(null);
                } else {
                    head = null;
                }
                listCount--;
            }
        }
    }

    public int size() {
        synchronized (lock) {
            return listCount;
        }
    }

    public Node getHead() {
        synchronized (lock) {
            return head;
        }
    }

    public Node getTail() {
        synchronized (lock) {
            return tail;
        }
    }

    /**
     * Links are read through final getters but set only through protected setters, so only this
     * package and subclasses can relink nodes.
     */
    protected abstract static class Node {

        private Node next;
        private Node prev;
        private final Object lock = new Object();

        public final Node getNext() {
            synchronized (lock) {
                return next;
            }
        }

        public final Node getPrev() {
            synchronized (lock) {
                return prev;
            }
        }

        protected void setNext(Node newNext) {
            synchronized (lock) {
                next = newNext;
            }
        }

        protected void setPrev(Node newPrev) {
            synchronized (lock) {
                prev = newPrev;
            }
        }
    }

}
