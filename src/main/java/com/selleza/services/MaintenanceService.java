/*
 * Guava Service type for the periodic maintenance task.
 */
package com.selleza.services;

import com.google.common.util.concurrent.Service;

public interface MaintenanceService extends Service {

}
