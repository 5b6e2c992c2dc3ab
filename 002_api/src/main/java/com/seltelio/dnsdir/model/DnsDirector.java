package com.seltelio.dnsdir.model;

/**
 * The DNS Director entity that the UI renders as JSON.
 */
public class DnsDirector {
}
