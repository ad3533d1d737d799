/*
 * Holder of a repair order whose fields are all final: the constructor stores every value as given
 * and the getters return them, with Step describing each stage. Both classes are Serializable, so
 * a Repair can be written by Java serialization; that works only when the class of the steps list
 * is serializable as well.
 */
package com.renvaro.selfservice;

import java.io.Serializable;
import java.util.List;

/**
 * A repair order as shown by RepairDetailActivity: its steps, its current status and the names of
 * the forms that chase, amend or cancel it.
 */
public class Repair implements Serializable {
    private final String _id;
    private final String _title;
    private final String _description;
    private final String _currentStatus;
    private final String _chaseFormName;
    private final String _amendFormName;
    private final String _cancelFormName;
    /**
     * The list passed to the constructor, kept without a copy, so changes made through it or
     * through getSteps show in this repair.
     */
    private final List<Step> _steps;

    /**
     * No argument is checked, so any of them may be null and the matching getter then returns
     * null.
     */
    public Repair(String id, String title, String description, String currentStatus, String chaseFormName,
                  String amendFormName, String cancelFormName, List<Step> steps) {
        _id = id;
        _title = title;
        _description = description;
        _currentStatus = currentStatus;
        _chaseFormName = chaseFormName;
        _amendFormName = amendFormName;
        _cancelFormName = cancelFormName;
        _steps = steps;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getCurrentStatus() {
        return _currentStatus;
    }

    public String getChaseFormName() {
        return _chaseFormName;
    }

    public String getAmendFormName() {
        return _amendFormName;
    }

    public String getCancelFormName() {
        return _cancelFormName;
    }

    public List<Step> getSteps() {
        return _steps;
    }

    /**
     * One step of the repair, reached when the repair has the step's status.
     */
    public static class Step implements Serializable {
        private final String _title;
        private final String _subtitle;
        private final String _status;

        /**
         * Values are stored as given; null is accepted for any of them.
         */
        public Step(String title, String subtitle, String status) {
            _title = title;
            _subtitle = subtitle;
            _status = status;
        }

        public String getTitle() {
            return _title;
        }

        public String getSubtitle() {
            return _subtitle;
        }

        public String getStatus() {
            return _status;
        }
    }
}
