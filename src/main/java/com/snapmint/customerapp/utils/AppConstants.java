package com.snapmint.customerapp.utils;

public class AppConstants {
    // The down payment status that means it was paid
    public static final String DOWNPAYMENT_SUCCESS = "success";
    // track_type values posted to the tracking server
    public static final String TRACKING_TYPE_DOWNPAYMENT_RECEIVED = "downpayment_received";
    public static final String TRACKING_TYPE_LOAN_APP_CREATION = "loan_app_creation";
}
