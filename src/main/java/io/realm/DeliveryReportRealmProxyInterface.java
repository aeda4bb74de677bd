/*
 * Accessors for a DeliveryReport: a string user plus two long values, deliveredTs and readTs.
 */
package io.realm;

public interface DeliveryReportRealmProxyInterface {
    public String realmGet$user();
    public void realmSet$user(String value);
    public long realmGet$deliveredTs();
    public void realmSet$deliveredTs(long value);
    public long realmGet$readTs();
    public void realmSet$readTs(long value);
}
