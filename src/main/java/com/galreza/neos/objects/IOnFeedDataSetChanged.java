/*
 * Single no-argument callback; implementers decide what a feed data change triggers.
 */
package com.galreza.neos.objects;

public interface IOnFeedDataSetChanged {
    void onFeedDataSetChanged();
}
