package com.valvivan.job.data;

import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Job;

import java.util.ArrayList;
import java.util.List;

/** Una página de la descarga de sincronización. Las listas nunca son null. */
public class SyncResult {
    /** Server time of this download; saved as lastSync after the final page. */
    public String serverTime;
    public List<Job> jobs = new ArrayList<>();
    public List<Application> applications = new ArrayList<>();
    public List<AppNotification> notifications = new ArrayList<>();
    /** True when another page follows. */
    public boolean hasMore;
}
