// Stand-in for the maker's common library (com.lanmetro.common.library): callback for received search datagrams.
package com.lanmetro.common.library.search.udpsearch;

/** Told each datagram the search control point receives (on its receive thread). */
public interface QCL_PacketReceivedEvent {
    void fire(QCL_PacketReceivedEventParam args);
}
