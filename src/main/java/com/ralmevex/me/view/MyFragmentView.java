package com.ralmevex.me.view;

/**
 * Type of ScheduleFragment.fragmentView. Nothing sets or reads that field, so the type has no
 * members.
 */
public class MyFragmentView {
}
