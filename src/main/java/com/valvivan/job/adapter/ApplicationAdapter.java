package com.valvivan.job.adapter;

import com.valvivan.job.model.Application;

/**
 * Callbacks of an application row. InterestsFragment implements them for the rows of its own
 * mixed list.
 */
public class ApplicationAdapter {

    public interface Listener {
        void onApplicationClick(Application application);
        void onTrackingClick(Application application);
        void onRateClick(Application application);
    }
}
