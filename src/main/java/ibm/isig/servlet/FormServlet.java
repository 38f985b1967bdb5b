/*
 * Renders and drives the index.jsp page for external authorization requests that the REST endpoint
 * shares through the servlet context. GET forwards the context's pending list, its waiting map and
 * this servlet's completed map to the page. POST either answers a pending request chosen by its
 * list index or finalizes a waiting request. An answer is stored in the result map, which is
 * published as the "result" context attribute; waiting actions move the request to the waiting
 * map; and the endpoint thread blocked on that request object is notified. A final decision for a
 * waiting request is sent to a remote endpoint through ClientRest, and every outcome shown to the
 * user goes into completed.
 */
package ibm.isig.servlet;

import com.crossideas.ap.common.external.bean.ExternalAuthRequest;
import com.crossideas.ap.common.external.bean.RequestDetail;
import com.crossideas.ap.common.external.enums.RequestResponse;

import ibm.isig.client.ClientRest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the pure java dynamic content. 
 * It handles the rendering of the doGet and doPost methods.
 */
public class FormServlet extends HttpServlet {
    
    public static final String COPYRIGHT = 
            "Licensed Materials - Property of Acme\n" + 
            "5725-T18\n" + 
            "(C)Copyright Acme Inc. 2014-2016.\n" + 
            "US Government Users Restricted Rights - Use, duplication or\n" + 
            "disclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n" + 
            "\n";

    private static final long serialVersionUID = -6649792635926167693L;
    
    /**
     * This map contains all the original requests with the appended the response, waiting for these to be handled by the server.
     */
    private Map<ExternalAuthRequest, String> result;
    
    /**
     * This map contains all the original requests with the appended the response, grouped in one list by user actions.
     * Used to indicate the value of the last operation carried out by the user.
     */
    private Map<ExternalAuthRequest, String> completed;
    
    @Override
    public void init() throws ServletException {
        super.init();
        // Both maps are concurrent because servlet calls run on several threads. The endpoint sees
        // result only after doPost publishes it to the context.
        result = new ConcurrentHashMap<ExternalAuthRequest, String>();
        completed = new ConcurrentHashMap<ExternalAuthRequest, String>();
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // These attributes are created by the REST endpoint on its first incoming request, so they
        // are null until then.
        request.setAttribute("list", getServletContext().getAttribute("list"));
        request.setAttribute("waitingList", getServletContext().getAttribute("waitingList"));
        request.setAttribute("completedList", completed);
        request.getRequestDispatcher("index.jsp").forward(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.removeAttribute("error");
        List<ExternalAuthRequest> list = (List<ExternalAuthRequest>)getServletContext().getAttribute("list");
        Map<Long, ExternalAuthRequest> waitingList = (Map<Long, ExternalAuthRequest>)getServletContext().getAttribute("waitingList");

        // First branch: answer a pending request. It is identified by its index in list plus its
        // id, so a list that shifted between rendering and posting can be detected.
        if (!isEmpty(request.getParameter("elementToRemove"), request.getParameter("requestId"), request.getParameter("action"))) {
            int i = Integer.valueOf(request.getParameter("elementToRemove"));
            long requestId = Long.valueOf(request.getParameter("requestId"));
            try {
                // The element is removed by index and its id is checked afterwards. For example,
                // the page showed id 42 at index 0, but index 0 now holds id 43, so 43 is put back
                // and 42 is recorded as Timeout.
                ExternalAuthRequest element = list.remove(i);
                if (element.getRequest().getRequestId().equals(requestId)) {
                    
                    // Writing result while holding the element's monitor means the endpoint thread
                    // waiting on this object wakes only after its answer is in the map.
                    synchronized (element) {
                        int action = Integer.parseInt(request.getParameter("action"));
                        result.put(element, action+"");
                        // The endpoint reads this attribute after waking and removes its own
                        // entry.
                        getServletContext().setAttribute("result", result);                 
                        // Waiting actions keep the request in waitingList by id so a later POST
                        // can finalize it through the second branch.
                        if (RequestResponse.get(action) == RequestResponse.WAITING_SYNCHRONOUS || RequestResponse.get(action) == RequestResponse.WAITING_ASYNCHRONOUS) {
                            waitingList.put(Long.valueOf(request.getParameter("requestId")), element);
                        }
                        else {
                            // Only codes 1 and 2 are recorded as Accept and Reject. Any other
                            // non-waiting code still reaches the endpoint but is not shown as
                            // completed.
                            if (request.getParameter("action").equals("1"))
                                completed.put(element, "Accept");
                            else if (request.getParameter("action").equals("2"))
                                completed.put(element, "Reject");
                        }
                        // Wakes the endpoint call blocked in wait on this request object, which
                        // then takes its answer from result.
                        element.notify();
                    }
                }
                else {
                    // Restores the element at its original position and records the submitted id
                    // as Timeout, using a placeholder request that holds only the id.
                    list.add(i, element);
                    ExternalAuthRequest temp = new ExternalAuthRequest();
                     RequestDetail rd = new RequestDetail(null);
                     rd.setRequestId(requestId);
                    temp.setRequest(rd);
                    completed.put(temp, "Timeout");
                }
            }
            catch (IndexOutOfBoundsException e) {
                // An index past the end means the entry was already removed, for example by the
                // endpoint after its 60-second wait, so the id is recorded as Timeout.
                ExternalAuthRequest temp = new ExternalAuthRequest();
                 RequestDetail rd = new RequestDetail(null);
                 rd.setRequestId(requestId);
                temp.setRequest(rd);
                completed.put(temp, "Timeout");
            }
        }
        
        else if (!isEmpty(request.getParameter("requestId"), request.getParameter("action"))) {
            // Second branch: finalize a request parked in waitingList. For an unknown id, remove
            // returns null; the exception from dereferencing it lands in the catch below.
            ExternalAuthRequest element = waitingList.remove(Long.valueOf(request.getParameter("requestId")));
            ClientRest client = new ClientRest(request.getParameter("protocol")+request.getParameter("port")+"/externalAuthorization/");
            try {
                // Here action is parsed as a boolean, so only "true" in any letter case approves
                // and any other text rejects.
                client.authorizeRequest(Boolean.parseBoolean(request.getParameter("action")), "TEST CLIENT REST" , element.getRequest().getAuthorizationToken(), element.getRealm());
                if (Boolean.parseBoolean(request.getParameter("action")))
                    completed.put(element, "Accept");
                else
                    completed.put(element, "Reject");
            }
            catch (Exception e) {
                e.printStackTrace();
                // The error and target URL are passed to the page, and the request returns to
                // waitingList so it can be retried.
                request.setAttribute("error",e+" ip:"+request.getParameter("protocol")+request.getParameter("port")+"/externalAuthorization/");
                if (element != null)
                    waitingList.put(Long.valueOf(request.getParameter("requestId")), element);
            }
            finally {
                client.close();
            }
        }
        
        // Stores the same list and map objects back in the context before the page renders their
        // updated contents.
        getServletContext().setAttribute("list",list);
        getServletContext().setAttribute("waitingList",waitingList);
        request.setAttribute("completedList", completed);
        request.getRequestDispatcher("index.jsp").forward(request, response);
    }

    /**
     * Returns true if any value is null or has length zero; with no arguments it returns false.
     */
    private boolean isEmpty(String ... values ) {
        for (String value : values)
           if (value == null || value.length() == 0)
               return true;
        return false;
    }
}
