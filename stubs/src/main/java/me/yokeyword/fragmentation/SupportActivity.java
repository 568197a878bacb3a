/*
 * Small stand-in for me.yokeyword.fragmentation (Fragmentation library), written from this app's
 * calls. The fragment stack is the back stack of getSupportFragmentManager(): every screen
 * replaces the one below it in the same container, the root included, so the root counts as
 * one back-stack entry. Each transaction runs at once, so callers see the result immediately.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {

    /**
     * Loads toFragment into the container as a new back-stack entry.
     */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        replaceLoadRootFragment(containerId, toFragment, true);
    }

    /**
     * Replaces whatever the container shows with toFragment; with addToBackStack false the
     * back-stack count stays as it is.
     */
    public void replaceLoadRootFragment(int containerId, SupportFragment toFragment, boolean addToBackStack) {
        String tag = toFragment.getClass().getName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().replace(containerId, toFragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * The shown fragment of the given class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == fragmentClass) {
                return (T) fragment;
            }
        }
        return null;
    }

    /**
     * Pops until a fragment of targetClass is on top (and that one too when includeTarget), then
     * runs afterPop. When no such fragment is in the stack nothing is popped; afterPop still runs.
     */
    public void popTo(Class<?> targetClass, boolean includeTarget, Runnable afterPop) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(targetClass.getName()) != null) {
            while (fm.getBackStackEntryCount() > 1 && !targetClass.isInstance(getTopFragment())) {
                fm.popBackStackImmediate();
            }
            if (includeTarget && fm.getBackStackEntryCount() > 1 && targetClass.isInstance(getTopFragment())) {
                fm.popBackStackImmediate();
            }
        }
        if (afterPop != null) {
            afterPop.run();
        }
    }

    /**
     * Pushes toFragment above the top one, in the same container. With SINGLETASK an instance
     * that is already in this stack is brought forward by popping the entries above it instead.
     */
    public void start(SupportFragment toFragment, int launchMode) {
        FragmentManager fm = getSupportFragmentManager();
        if (launchMode == SupportFragment.SINGLETASK && toFragment.getHost() == this) {
            while (getTopFragment() != toFragment && fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate();
            }
            if (getTopFragment() == toFragment) {
                // Unlike the library, the instance brought forward gets no onNewBundle call.
                return;
            }
        }
        // The fragment below is replaced, so its view is destroyed; the library adds the new one
        // and hides the old one.
        replaceLoadRootFragment(getTopFragment().getId(), toFragment, true);
    }

    /**
     * Pops the top back-stack entry at once.
     */
    public void pop() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * What back does: pops while a screen lies below the top one, else finishes the activity.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    /** The fragment added last, which is the one the container shows. */
    private Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
