/*
 * Callback for a fragment to ask its host to show or hide the drawer toggle.
 */
package com.selvetix.vsviewer.fragment;

public interface OnFragmentInteractionListener {
    void showDrawerToggle(boolean show);
}
