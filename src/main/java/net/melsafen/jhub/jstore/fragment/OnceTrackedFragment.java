package net.melsafen.jhub.jstore.fragment;

/** A child page that ShopTabsFragment tracks only on the first attach, while no fragment is added yet. */
public interface OnceTrackedFragment {
}
