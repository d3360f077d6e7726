/*
 * Keeps an ordered list of edit steps with a cursor, listPointer, for undo and redo. Entries up to
 * the cursor are in effect, entries after it can be redone, and -1 means no step is applied. prev
 * and next move the cursor and return the step there, or null past either end. push and pushAll
 * first drop every entry after the cursor, so a new step discards what could have been redone. The
 * editType lookups scan outward from the cursor.
 */
package com.weltetec.xt.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 栈操作把控
 */
public class StepStacker<T extends EditStep> {
    private final List<T> stepList = new LinkedList<>();
    /**
     * The cursor can be set to any value by movePointer or restore; lookups through elementAt then
     * return null when it is out of range.
     */
    private int listPointer = -1;

    @Nullable
    private T elementAt(int index) {
        if (index < 0 || index >= stepList.size()) {
            return null;
        } else {
            return stepList.get(index);
        }
    }

    private boolean indexValid(int index) {
        return index >= 0 && index < size();
    }

    public void clear() {
        stepList.clear();
        listPointer = -1;
    }

    public int currentPointer() {
        return listPointer;
    }

    public boolean empty() {
        return size() == 0;
    }

    /**
     * Returns a new list of entries 0 through listPointer, which is empty when the pointer is -1.
     */
    public List<T> getActiveSteps() {
        List<T> steps = new ArrayList<>();
        for (int i = 0; i <= listPointer; i++) {
            steps.add(stepList.get(i));
        }
        return steps;
    }

    public T getCurrent() {
        return elementAt(listPointer);
    }

    public T getNext() {
        return elementAt(listPointer + 1);
    }

    public T getPrev() {
        return elementAt(listPointer - 1);
    }

    public List<T> getStepList() {
        return new ArrayList<>(stepList);
    }

    public boolean hasCurrent() {
        return elementAt(listPointer) != null;
    }

    public boolean hasNext() {
        return indexValid(listPointer + 1);
    }

    public boolean hasPrev() {
        return indexValid(listPointer - 1);
    }

    public void movePointer(int pointer) {
        listPointer = pointer;
    }

    @Nullable
    public T next() {
        // The pointer is pre-incremented, so it moves even when null comes back past the end;
        // prev() behaves the same way going backward.
        return elementAt(++listPointer);
    }

    @Nullable
    public T peek() {
        return elementAt(size() - 1);
    }

    @Nullable
    public T peekCurrent() {
        return elementAt(listPointer);
    }

    public T peekCurrent(int editType) {
        for (int i = listPointer; i >= 0; i--) {
            if (this.stepList.get(i).editType == editType) {
                return this.stepList.get(i);
            }
        }
        return null;
    }

    @Nullable
    public T peekNext(int editType) {
        // Starts at the current step itself, or at 0 when the pointer is -1, whereas peekPrev(int)
        // starts one step before the current one.
        for (int i = Math.max(listPointer, 0); i < stepList.size(); i++) {
            if (this.stepList.get(i).editType == editType) {
                return this.stepList.get(i);
            }
        }
        return null;
    }

    @Nullable
    public T peekPrev() {
        return elementAt(listPointer - 1);
    }

    public T peekPrev(int editType) {
        for (int i = listPointer - 1; i >= 0; i--) {
            if (this.stepList.get(i).editType == editType) {
                return this.stepList.get(i);
            }
        }
        return null;
    }

    public T prev() {
        return elementAt(--listPointer);
    }

    public void push(T s) {
        // Example: with [a,b,c] and the pointer at 0 after two prev() calls, push(d) removes b and
        // c, giving [a,d] with the pointer at 1.
        removeSubList(listPointer + 1);
        stepList.add(s);
        listPointer = stepList.size() - 1;
    }

    public void pushAll(StepStacker<T> ss) {
        removeSubList(listPointer + 1);
        // Copies only ss's steps 0 to ss.listPointer, so ss's redo entries are not added.
        for (int i = 0; i <= ss.listPointer; i++) {
            stepList.add(ss.elementAt(i));
        }
        listPointer = stepList.size() - 1;
    }

    /**
     * 从指定位置删除到末尾
     *
     * @param fromIndex 从(包括)指定fromIndex位置到末尾都删除
     */
    public void removeSubList(int fromIndex) {
        removeSubList(fromIndex, stepList.size());
    }

    /**
     * 恢复某个状态的栈
     */
    public void restore(List<T> stepList, int pointer) {
        this.stepList.clear();
        this.stepList.addAll(stepList);
        // The list is copied, but the pointer is stored without being checked against the list's
        // size.
        listPointer = pointer;
    }

    public int size() {
        return stepList.size();
    }

    public StepStacker<EditStep> snapshot() {
        StepStacker<EditStep> snap = new StepStacker<>();
        // The new stacker refers to the same step objects; only the list and pointer are separate,
        // so later changes to either list do not affect the other.
        snap.stepList.addAll(stepList);
        snap.listPointer = listPointer;
        return snap;
    }

    /**
     * 删除[fromIndex,toIndex)部分
     *
     * @param fromIndex 起始(包括)
     * @param toIndex   结束(不包括)
     */
    public void removeSubList(int fromIndex, int toIndex) {
        if (fromIndex >= toIndex) {
            return;
        }
        // LinkedList用迭代器删除
        Iterator<T> iterator = stepList.iterator();
        // Example: with size 3, removeSubList(1, 3) visits indexes 0 to 2 and removes 1 and 2. A
        // toIndex beyond the size just ends the loop when the iterator runs out.
        for (int i = 0; iterator.hasNext() && i < toIndex; i++) {
            iterator.next();
            if (i >= fromIndex) {
                iterator.remove();
            }
        }
    }
}
