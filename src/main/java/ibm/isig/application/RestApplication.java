/*
 * Registers the REST resources with the JAX-RS runtime by returning one instance of the external
 * authorization endpoint.
 */
package ibm.isig.application;

import ibm.isig.resource.ExternalAuthResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * This class is the container of all resources.
 */
public class RestApplication extends Application
{
    public static final String COPYRIGHT = 
            "Licensed Materials - Property of Acme\n" + 
            "5725-T18\n" + 
            "(C)Copyright Acme Inc. 2014-2016.\n" + 
            "US Government Users Restricted Rights - Use, duplication or\n" + 
            "disclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n" + 
            "\n";
    @Override
    public Set<Object> getSingletons()
    {
        Set<Object> singletons = new HashSet<Object>();
        // Registered as a singleton, so one object serves every call, and the request lists it
        // creates in its constructor are shared between calls.
        singletons.add(new ExternalAuthResource());
        return singletons;
    }
}
