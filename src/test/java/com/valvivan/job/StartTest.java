package com.valvivan.job;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends UiTestBase {

    @Test
    public void workerLogsInToHome() {
        loginAs("worker");
        waitForText("Ver oferta");
    }

    @Test
    public void companyLogsInToDashboard() {
        loginAs("company");
    }
}
