package com.fyber.offerwall;

import java.util.List;

/**
 * Receives the placements from a lookup as NamedEntry items.
 */
public interface PlacementListListener {

    /**
     * A callback invoked with the retrieved placements.
     *
     * @param placements Returned list of placements
     */
    void onListFiltered(List<NamedEntry> placements);
}
