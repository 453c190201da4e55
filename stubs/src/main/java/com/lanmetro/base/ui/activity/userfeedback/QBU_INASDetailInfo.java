package com.lanmetro.base.ui.activity.userfeedback;

/**
 * Stand-in for the maker's UI library interface QBU_INASDetailInfo: details of the connected
 * server that the about and feedback pages hand to the helpdesk.
 */
public interface QBU_INASDetailInfo {
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();
}
