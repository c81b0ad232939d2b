package com.jalvania.easymenuplanner.ui.fragments;

import com.jalvania.easymenuplanner.model.Course;

/**
 * Implemented by a shown fragment that must follow the courses created or edited in
 * CourseDialogFragment.
 */
public interface CourseChangeListener {
    void onCourseChanged(Course course);
}
