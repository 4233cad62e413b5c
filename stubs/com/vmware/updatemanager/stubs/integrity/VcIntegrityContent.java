/*
 * Stand-in for the web-service client class of the integrity SDK service that no registry
 * serves: the service content that a login hands back. The code only passes it on.
 */
package com.vmware.updatemanager.stubs.integrity;

public class VcIntegrityContent {
}
