/*
 * Keeps one process-wide collection of EditMatrix objects, reached through getInstance, which
 * callers fill and prune per edit round or per matrix id. Every instance method except the
 * no-argument getMatrixList locks on the pool.
 */
package com.weltetec.xt.model.image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MatrixPool {

    private final List<EditMatrix> matrixList = new LinkedList<>();

    public static MatrixPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder-class idiom: the instance is created when getInstance first touches this class, and
     * JVM class initialisation makes that happen once.
     */
    public static class InstanceHolder {
        private static MatrixPool instance = new MatrixPool();

        private InstanceHolder() {
        }
    }

    private MatrixPool() {
    }

    /**
     * Returns a new list each call, but its entries are the pooled objects themselves; an unknown
     * round gives an empty list.
     */
    public synchronized List<EditMatrix> getMatrixList(int roundId) {
        List<EditMatrix> list = new ArrayList<>();
        for (EditMatrix matrix : matrixList) {
            if (matrix.roundId == roundId) {
                list.add(matrix);
            }
        }
        return list;
    }

    /**
     * Returns the pool's own list rather than a copy, so changes made through it alter the pool
     * directly.
     */
    public List<EditMatrix> getMatrixList() {
        return matrixList;
    }

    /**
     * Skips matrices already present. contains compares by identity, because EditMatrix does not
     * override equals. Null input is ignored.
     */
    public synchronized void addMatrices(List<EditMatrix> matrices) {
        if (matrices == null) {
            return;
        }
        for (EditMatrix matrix :
                matrices) {
            if (!matrixList.contains(matrix)) {
                matrixList.add(matrix);
            }
        }
    }

    /**
     * Adds without any duplicate check, unlike addMatrices.
     */
    public synchronized void addMatrix(EditMatrix matrix) {
        matrixList.add(matrix);
    }

    public synchronized void clear() {
        matrixList.clear();
    }

    public synchronized EditMatrix getMatrixById(int matrixId) {
        for (EditMatrix matrix : matrixList) {
            if (matrix.id == matrixId) {
                return matrix;
            }
        }
        return null;
    }

    /**
     * Removes by id, not by object, so every pooled entry that shares an id with any given matrix
     * is removed.
     */
    public synchronized void removeMatrices(List<EditMatrix> matrices) {
        if (matrices == null || matrices.isEmpty()) {
            return;
        }

        List<Integer> removeList = new ArrayList<>(matrices.size());
        for (EditMatrix matrix : matrices) {
            removeList.add(matrix.id);
        }

        for (Iterator<EditMatrix> iterator = matrixList.iterator(); iterator.hasNext(); ) {
            EditMatrix matrix = iterator.next();
            if (removeList.contains(matrix.id)) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeMatricesByRound(int roundId) {
        for (Iterator<EditMatrix> iterator = matrixList.iterator(); iterator.hasNext(); ) {
            EditMatrix matrix = iterator.next();
            if (matrix.roundId == roundId) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeMatrix(EditMatrix matrix) {
        matrixList.remove(matrix);
    }

    /**
     * Stops after the first match, whereas removeMatrixByIds removes every entry with a listed id.
     */
    public synchronized void removeMatrixById(int matrixId) {
        for (Iterator<EditMatrix> iterator = matrixList.iterator(); iterator.hasNext(); ) {
            EditMatrix matrix = iterator.next();
            if (matrix.id == matrixId) {
                iterator.remove();
                break;
            }
        }
    }

    public synchronized void removeMatrixByIds(List<Integer> matrixIds) {
        if (matrixIds == null || matrixIds.isEmpty()) {
            return;
        }
        for (Iterator<EditMatrix> iterator = matrixList.iterator(); iterator.hasNext(); ) {
            EditMatrix matrix = iterator.next();
            if (matrixIds.contains(matrix.id)) {
                iterator.remove();
            }
        }
    }
}
