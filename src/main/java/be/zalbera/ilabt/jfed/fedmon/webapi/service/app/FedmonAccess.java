/*
 * Defines the four access levels this web API grants, each reporting its constant name as its
 * name.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;

public enum FedmonAccess implements AbstractWebApiConfiguration.AccessEnum {
    READ,
    CREATE_TASK_AND_RESULT,
    ADMIN,
    RESTART;

    @Override
    public String getName() {
        return this.toString();
    }
}
