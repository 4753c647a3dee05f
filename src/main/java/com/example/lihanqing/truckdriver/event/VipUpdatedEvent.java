/*
 * Empty EventBus message; OpenVIPActivityTest expects one after an Alipay payment succeeds.
 */
package com.example.lihanqing.truckdriver.event;

public class VipUpdatedEvent {
}
