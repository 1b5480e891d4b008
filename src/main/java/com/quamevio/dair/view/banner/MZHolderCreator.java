/*
 * Factory contract whose implementations return a view holder of type VH.
 */
package com.quamevio.dair.view.banner;

public interface MZHolderCreator<VH extends MZViewHolder> {

    VH createViewHolder();
}
