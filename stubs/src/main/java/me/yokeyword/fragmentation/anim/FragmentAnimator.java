/*
 * Small stand-in for me.yokeyword.fragmentation (Fragmentation library), written from this app's
 * calls: the animator that SupportActivity.onCreateFragmentAnimator returns. Transitions are not
 * animated here, so it carries nothing.
 */
package me.yokeyword.fragmentation.anim;

/**
 * Carries no enter or exit animations, unlike the library's animator.
 */
public class FragmentAnimator {
}
