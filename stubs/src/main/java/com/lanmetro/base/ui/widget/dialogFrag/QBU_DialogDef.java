package com.lanmetro.base.ui.widget.dialogFrag;

/**
 * Stand-in for the maker's UI library class QBU_DialogDef: the kinds of dialog
 * {@link QBU_DialogMgr} builds.
 */
public class QBU_DialogDef {
    /** A title, a message and up to two buttons. */
    public static final int MessageDialog = 1;
}
