/*
 * Keeps a newest-first history of distance and course samples, each with a weight, and recomputes
 * a weighted average of both whenever a sample is added. add sums the stored samples, pushes the
 * new one at the head, then trims the oldest from the tail until the total weight is no more than
 * maxValue. Courses are shifted by 360 toward the current average course, so samples on either
 * side of 0/360 degrees average near the wrap instead of near 180.
 */
package com.zentatec.main.core.positioning.pedestrian;

import com.zentatec.main.core.mapmatcher.PositionSmoother;

/**
 * History list in weighted average form
 */
public class WeightedHistoryList extends DoubleLinkedList {

    private static int MAX_WEIGHT = 10;

    private float averageDistance;
    private float averageCourse;

    protected int maxValue;

    public WeightedHistoryList() {
        this.maxValue = MAX_WEIGHT;
    }

    public WeightedHistoryList(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * A zero total weight means trimming emptied the history, so both averages drop to 0 instead
     * of dividing by zero.
     */
    private void setAverageValues(float w, float d, float c) {
        if (w == 0) {
            averageDistance = averageCourse = 0;
        } else {
            averageDistance = d / w;
            averageCourse = PositionSmoother.getRightCourse(c / w);
        }
    }

    /**
     * Stores in the history the new data made of distance, course and weight
     * 
     * @param distance
     * @param course
     * @param weight
     */
    public void add(float distance, float course, float weight) {

        float totalWeight = 0;
        float totalDistance = 0;
        float totalCourse = 0;

        WeightedNode newNode = new WeightedNode(distance, course, weight);
        WeightedNode currentNode = (WeightedNode) getTail();

        while (currentNode != null) {
            totalWeight += currentNode.getWeight();
            totalDistance += (currentNode.getDistance() * currentNode.getWeight());
            totalCourse += (currentNode.getCourse() * currentNode.getWeight());
            currentNode = (WeightedNode) currentNode.getPrev();
        }

        totalWeight += newNode.getWeight();
        totalDistance += (newNode.getDistance() * newNode.getWeight());
        totalCourse += (newNode.getCourse() * newNode.getWeight());
        // Example with maxValue 10: stored weights 4 and 4 plus a new 4 give 12, so the oldest 4
        // is dropped and the average uses 8. A single sample of weight 12 removes even itself and
        // leaves both averages at 0.
        addFirst(newNode);

        // Remove ancient elements
        while (totalWeight > maxValue) {
            WeightedNode last = (WeightedNode) getTail();
            totalWeight -= last.getWeight();
            totalDistance -= (last.getDistance() * last.getWeight());
            totalCourse -= (last.getWeight() * last.getCourse());
            removeLast();
        }

        setAverageValues(totalWeight, totalDistance, totalCourse);
    }

    @Override
    public void clear() {
        super.clear();
        averageCourse = 0;
        averageDistance = 0;
    }

    /**
     * Returns the average course of the elements in the list
     */
    public float getAverageCourse() {
        return averageCourse;
    }

    /**
     * Returns the average distance of the elements in the list
     */
    public float getAverageDistance() {
        return averageDistance;
    }

    /**
     * @return latest inserted element informations<br>
     * array float[3] -> {distance, angle, weight}
     */
    public float[] getLatestElement() {
        // Returns zeros for all three values when the list is empty.
        WeightedNode hNode = (WeightedNode) getHead();
        float[] info = new float[3];
        if (hNode != null) {
            info[0] = hNode.getDistance();
            info[1] = hNode.getCourse();
            info[2] = hNode.getWeight();
        }
        return info;
    }

    @Override
    public String toString() {
        String s = "";
        WeightedNode n = (WeightedNode) getTail();

        // Walks from tail to head, so the oldest sample is printed first.
        while (n != null) {
            s = s + "[ dist: " + n.getDistance() + " course: " + n.getCourse() + " weight: " + n.getWeight() + "]";
            n = (WeightedNode) n.getPrev();
        }

        return s;
    }

    private class WeightedNode extends Node {

        private float distance;
        private float course;
        private float weight;

        public WeightedNode(float distance, float course, float weight) {
            this.distance = distance;
            this.course = course;
            this.weight = weight;
        }

        public float getCourse() {
            // Each read shifts the stored course by 360 toward the current average. With
            // averageCourse 350, a course of 10 is rewritten to 370, so 350 and 370 average to
            // 360.
            if (course - averageCourse > 180) {
                course -= 360;
            } else if (averageCourse - course > 180) {
                course += 360;
            }
            return course;
        }

        public float getDistance() {
            return distance;
        }

        public float getWeight() {
            return weight;
        }
    }
}
