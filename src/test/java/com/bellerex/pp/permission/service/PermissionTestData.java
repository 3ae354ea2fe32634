/*
 * Builds one test resource, optionally with a single REST row, and saves it through
 * ResourceService. The tests work with the resource that post returns and read its id for parent
 * links and grants, so callers must create a parent before its children.
 */
package com.bellerex.pp.permission.service;

import com.bellerex.pp.core.resource.domain.Resource;
import com.bellerex.pp.core.resource.domain.RestResource;
import com.bellerex.pp.core.resource.service.ResourceService;

import java.util.List;

class PermissionTestData {

    /**
     * A resource at path "/" + name; with a restPath, it gets one REST row of that request type at service path "api".
     */
    static Resource resource(ResourceService resourceService, String pid, String menuTypeId, String name, int type,
                             String requestType, String restPath) {
        Resource resource = new Resource();
        resource.setPid(pid);
        resource.setMenuTypeId(menuTypeId);
        resource.setName(name);
        resource.setType(type);
        // The path is the name behind a slash, so m1 gets "/m1".
        resource.setPath("/" + name);
        if (restPath != null) {
            RestResource restResource = new RestResource();
            restResource.setRequestType(requestType);
            // With request type GET and restPath "/m1", this service path makes the permission
            // caches key the resource as "[GET]/api/m1", as the tests read them.
            restResource.setServicePath("api");
            restResource.setPath(restPath);
            resource.setRestResource(List.of(restResource));
        }
        // A null restPath gives a resource with no REST row, so it never shows up in the Redis
        // caches the tests check.
        return resourceService.post(resource);
    }
}
