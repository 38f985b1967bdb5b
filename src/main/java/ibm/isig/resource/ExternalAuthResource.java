package ibm.isig.resource;

import com.crossideas.ap.common.external.bean.ExternalAuthInformalRequest;
import com.crossideas.ap.common.external.bean.ExternalAuthRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * This class is the REST endpoint that receives external authorization requests.
 */
@Path("/")
public class ExternalAuthResource {

    public static final String COPYRIGHT = 
            "Licensed Materials - Property of Acme\n" + 
            "5725-T18\n" + 
            "(C)Copyright Acme Inc. 2014-2016.\n" + 
            "US Government Users Restricted Rights - Use, duplication or\n" + 
            "disclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n" + 
            "\n";

    /**
     * This field contains a reference to the used web context.
     */
    @Context
    private ServletContext context;
    
    /**
     * This field contains a list of the received requests.
     */
    private List<ExternalAuthRequest> list;
    
    /**
     * This field contains a list of the requests that the administrator has authorized but are not yet completely handled.
     */
    private Map<Long, ExternalAuthRequest> waitingList;
    
    /**
     * This constructor instantiates all list.
     */
    public ExternalAuthResource() {
        // These are concurrent collections because the single shared instance is used by many
        // request threads and by the servlet, which reaches the same objects through context
        // attributes.
        list = new CopyOnWriteArrayList<ExternalAuthRequest>();
        waitingList = new ConcurrentHashMap<Long, ExternalAuthRequest>();
    }

    /**
     * This method lets to receive a formal request.
     * After receiving the request it adds it to the list of received requests.
     * After adding it to the list, the method waits for a user input (up to 60 seconds).
     * When the user makes an action or the time runs out, the method returns the user input 
     * to the caller and the method ends.
     * @param realm The realm taken from the request path.
     * @param extAuthRequest The incoming request of authentication.
     * @param request It is the servlet request.
     * @return It returns the user action related to the request (see RequestResponse), or null on timeout.
     * @throws InterruptedException
     */    
    @POST
    @Path("/{realm}/formal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String sendRequest4ExternalAuthorizaton(
            @PathParam(value = "realm") String realm,
            ExternalAuthRequest extAuthRequest,
            @Context HttpServletRequest request) throws InterruptedException {
        
        // When a request id arrives again, its earlier entry is dropped from the waiting map, so
        // the new request replaces it.
        if (waitingList.containsKey(extAuthRequest.getRequest().getRequestId()))
            waitingList.remove(extAuthRequest.getRequest().getRequestId());
        
        list.add(extAuthRequest);
        
        // The servlet finds both collections only through these context attribute names, "list"
        // and "waitingList".
        context.setAttribute("list", list);
        context.setAttribute("waitingList", waitingList);
        // The request object itself is the monitor. The servlet locks the same object and calls
        // notify after storing the decision, which ends this wait early. Otherwise the wait
        // returns after 60000 ms, that is 60 s.
        synchronized (extAuthRequest) {
            extAuthRequest.setRealm(realm);
            extAuthRequest.wait(60000);
        }
        // The "result" attribute exists only after the servlet has handled its first decision,
        // hence the null check. remove takes the answer, so it is returned only once.
        Map<ExternalAuthRequest, String> result = (Map<ExternalAuthRequest, String>)context.getAttribute("result");
        
        String temp = result == null ? null : result.remove(extAuthRequest);
        
        // No answer arrived during the wait, so the request is withdrawn from the list and the
        // caller receives null.
        if (temp == null) {
            list.remove(extAuthRequest);
            context.setAttribute("list", list);
            return null;
        }
        return temp;
    }
    
    /**
     * This method lets to receive a informal request.
     * After receiving the request it adds it to the list of received requests.
     * After adding it to the list, the method waits for a user input (up to 60 seconds).
     * When the user makes an action or the time runs out, the method returns the user input 
     * to the caller and the method ends.
     * @param realm The realm taken from the request path.
     * @param extAuthRequest The incoming request of authentication.
     * @param request It is the servlet request.
     * @return It returns the user action related to the request (see RequestResponse), or null on timeout.
     */
    @POST
    @Path("/{realm}/informal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String sendRequest4ExternalAuthorizaton(@PathParam(value = "realm") String realm, 
            ExternalAuthInformalRequest extAuthRequest, @Context HttpServletRequest request) throws Exception {
        
        if (waitingList.containsKey(extAuthRequest.getRequest().getRequestId()))
            waitingList.remove(extAuthRequest.getRequest().getRequestId());     

        list.add(extAuthRequest);

        context.setAttribute("list", list);
        context.setAttribute("waitingList", waitingList);
        // This uses the same wait-and-answer protocol as the formal endpoint. The informal bean is
        // stored in the same list and is matched by the servlet in the same way.
        synchronized (extAuthRequest) {
            extAuthRequest.setRealm(realm);
            extAuthRequest.wait(60000);
        }
        Map<ExternalAuthRequest, String> result = (Map<ExternalAuthRequest, String>)context.getAttribute("result");

        String temp = result == null ? null : result.remove(extAuthRequest);
        if (temp == null) {
            list.remove(extAuthRequest);
            return null;
        }
        return temp;
        
    }

}
