/*
 * Small stand-in for me.yokeyword.fragmentation (Fragmentation library), written from this app's
 * calls: the fragment base of the stack that SupportActivity keeps, with its launch modes.
 */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

/**
 * Only SINGLETASK is defined here; the library's fragment also has STANDARD, SINGLETOP and
 * callbacks such as onNewBundle.
 */
public class SupportFragment extends Fragment {

    /** Launch mode of SupportActivity.start: an instance already in the stack is brought forward. */
    public static final int SINGLETASK = 2;
}
