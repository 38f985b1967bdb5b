/*
 * Sends a final approve or reject decision for a request to a remote authorizeRequest REST
 * endpoint, as a GET with query parameters. Callers construct it with a base URL, call
 * authorizeRequest, then call close to release the JAX-RS client.
 */
package ibm.isig.client;

import java.net.URLEncoder;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class ClientRest
{
    public static final String COPYRIGHT = 
            "Licensed Materials - Property of Acme\n" + 
            "5725-T18\n" + 
            "(C)Copyright Acme Inc. 2014-2016.\n" + 
            "US Government Users Restricted Rights - Use, duplication or\n" + 
            "disclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n" + 
            "\n";
    private Client client;
    private String url;
    
    public ClientRest(String url){
        this.client = ClientBuilder.newClient();
        if (url.charAt(url.length() - 1) == '/')
            this.url = url;
        else
            this.url = url + "/";
    }

    public void authorizeRequest(boolean approved, String requestNote, String authorizationToken, String realm) throws Exception{
        WebTarget webTarget = client.target(url)
                            .path("authorizeRequest/" + URLEncoder.encode(realm, "UTF-8"));
               webTarget = webTarget.queryParam("requestNote", URLEncoder.encode(requestNote, "UTF-8"));
               webTarget = webTarget.queryParam("authorizationToken", URLEncoder.encode(authorizationToken, "UTF-8"));
               webTarget = webTarget.queryParam("approved", approved);
               
       Response response = webTarget.request("text/plain").get();

       response.close();

       int status = response.getStatus();
       // Any status other than 200, including other 2xx codes, is raised as a
       // WebApplicationException carrying that status.
       if (status != 200)
       {
           throw new WebApplicationException(response.getStatus());
       }
    }

    /**
     * This method releases the resources of the client.
     */
    public void close(){
        client.close();
    }

}
