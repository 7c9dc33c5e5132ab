/*
 * Sends HTTP GET and POST requests to remote nodes over Undertow's client on a shared XNIO worker,
 * parses JSON replies into ActionResult, and keeps each node's bearer token current. Nodes are
 * registered by name in the sites map; each request method looks up its NodeAccess, gets a token
 * through getAccessToken when needed, opens a fresh connection, and sends the request on that
 * connection's IO thread. The calling thread waits on a CountDownLatch that the response callbacks
 * count down once the body is read into the RESPONSE_BODY attachment. It then checks the status
 * and closes the connection. Tokens are obtained by a ping-then-authorize handshake, or by a
 * refresh grant, and are stored back on the NodeAccess, so getAccessToken and the issue and
 * refresh methods share that per-node state.
 */
package com.gp.web.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.gp.common.Binaries;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.core.CoreConsts;
import com.gp.exception.BaseException;
import com.gp.info.BaseIdKey;
import com.gp.util.CryptoUtils;
import com.gp.util.JsonUtils;
import com.gp.web.ActionResult;

import io.undertow.client.ClientCallback;
import io.undertow.client.ClientConnection;
import io.undertow.client.ClientExchange;
import io.undertow.client.ClientRequest;
import io.undertow.client.ClientResponse;
import io.undertow.client.UndertowClient;
import io.undertow.connector.ByteBufferPool;
import io.undertow.server.DefaultByteBufferPool;
import io.undertow.util.AttachmentKey;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.Methods;
import io.undertow.util.StatusCodes;
import io.undertow.util.StringReadChannelListener;
import io.undertow.util.StringWriteChannelListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.ChannelListeners;
import org.xnio.IoUtils;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Xnio;
import org.xnio.XnioWorker;
import org.xnio.channels.StreamSinkChannel;

/**
 * Holds one XNIO worker, the Undertow client and a registry of nodes. Every request opens and
 * closes its own connection, so no connection outlives a call or is shared between calls.
 */
public class NodeClient {

    static Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);
    /**
     * Key under which the read listeners store the whole response body, as a string, on the
     * ClientResponse. The waiting thread reads it back after the latch is released or the wait
     * ends.
     */
    public static final AttachmentKey<String> RESPONSE_BODY = AttachmentKey.create(String.class);
    /**
     * Static, so one pool serves every connection opened by every NodeClient instance: direct
     * buffers of 20480 bytes each.
     */
    public static final ByteBufferPool BUFFER_POOL = new DefaultByteBufferPool(true, 20480);

    /**
     * These three fields are filled by initial. They keep their previous values, null after
     * construction, when initial logs an error instead of throwing.
     */
    private Xnio xnio = null;
    private XnioWorker worker = null;
    private UndertowClient client = null;
    /**
     * Keyed by NodeAccess.getNode(). The site argument of each request method is looked up here.
     */
    private final Map<String, NodeAccess> sites = Maps.newHashMap();
    /**
     * Root directory that getBinary resolves its cache files against. It must be set before
     * getBinary is called.
     */
    private String cachePath;

    // constructors
    public NodeClient() {
        // Eight IO threads serve every connection. TCP_NODELAY and keep-alive are set on the
        // worker's sockets.
        OptionMap options = OptionMap.builder()
                .set(Options.WORKER_IO_THREADS, 8).set(Options.TCP_NODELAY, true)
                .set(Options.KEEP_ALIVE, true).set(Options.WORKER_NAME, "NodeClient")
                .getMap();
        initial(options);
    }

    /**
     * May be called again with other options; it replaces the worker and client references used by
     * every later request. Setup errors are logged, not thrown.
     */
    public void initial(OptionMap options) {
        try {
            xnio = Xnio.getInstance();
            // A null thread group lets XNIO use its default for the worker threads.
            worker = xnio.createWorker(null, options);
            client = UndertowClient.getInstance();
        } catch (IllegalArgumentException | IOException e) {
            LOGGER.error("Initialize error", e);
        }
    }

    public void setCachePath(String cachePath){
        this.cachePath = cachePath;
    }

    /**
     * Shuts down the worker whose threads run every request's IO. Call it only after outstanding
     * requests have finished.
     */
    public void destroy() {
        worker.shutdown();
    }

    /**
     * A node registered under a name already present replaces the earlier entry.
     */
    public void setNodeAccess(NodeAccess site) {
        sites.put(site.getNode(), site);
    }
    
    public NodeAccess getNodeAccess(String site) {
    	return sites.get(site);
    }

    /**
     * Serializes the map to a JSON string and delegates to the string form of sendPost.
     */
    public ActionResult sendPost(String site, String url, Map<String, Object> data) throws BaseException {
        final String postdata = JsonUtils.toJson(data);
        return sendPost(site, url, postdata);
    }

    /**
     * Posts a JSON body to a path on the named node and parses a 200 reply into an ActionResult.
     * Any other status, a timeout or a network error becomes BaseException "client.network.fail".
     */
    public ActionResult sendPost(String site, String url, final String postdata) throws BaseException {
        final NodeAccess node = sites.get(site);
        // An unregistered site throws NullPointerException with this message before any connection
        // is made.
        Preconditions.checkNotNull(node, "node not exists");
        final CountDownLatch latch = new CountDownLatch(1);

        ClientConnection connection = null;
        // The token is resolved before connecting. For paths containing "/gpapi" a token is
        // required, so this may run a ping and authorize handshake on its own connections or throw
        // "no.token.access".
        final String token = getAccessToken(site, isApiUrl(url));
        try {
            LOGGER.debug("request(post) to base: {} - url: {}", node.getBaseUri(), url);
            URI serverAddress = new URI(node.getBaseUri());
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();

            // get() blocks until the connection is open and throws IOException if connecting
            // fails.
            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            // Bundles the path and the connection into one final object so the Runnable below can
            // reach both.
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            // contact
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.POST)
                            .setPath(url);
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    if (!Strings.isNullOrEmpty(token)) {
                        request.getRequestHeaders().put(Headers.AUTHORIZATION, "Bearer " + token);
                    }                    
                    request.getRequestHeaders().put(Headers.CONTENT_TYPE, "application/json");
                    // The body length is not computed here. The callback writes postdata as a
                    // chunked body through a StringWriteChannelListener.
                    request.getRequestHeaders().put(Headers.TRANSFER_ENCODING, "chunked");
                    pholder.getValue().sendRequest(request, createClientCallback(reference, latch, postdata));
                }
            });

            // The return value of await is ignored. After 3 seconds without a countdown, reference
            // may still be null, or set while the body is not yet read, so RESPONSE_BODY can be
            // null below.
            latch.await(3, TimeUnit.SECONDS);
            
            ClientResponse clientResp = reference.get();
            // Only status 200 counts as success. For the log line, the missing-response case shows
            // an empty string instead of a code.
            if (null == clientResp || clientResp.getResponseCode() != StatusCodes.OK) {
                Object response = null == clientResp ? "" : clientResp.getResponseCode();
                LOGGER.debug("request(post) response : {}", response);
                throw new BaseException("client.network.fail");
            }

            String response = reference.get().getAttachment(RESPONSE_BODY);

            return ActionResult.parse(response);
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail post to url: " + url, e);
            throw new BaseException(e, "client.network.fail");
        } finally {
            // The finally block runs on every path, including a failed connect where connection is
            // still null.
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Same flow as sendPost, but with GET and an optional query appended to the path.
     */
    public ActionResult sendGet(String site, String url, Map<String, Object> data) throws BaseException {
        final NodeAccess node = sites.get(site);
        Preconditions.checkNotNull(node, "node not exists");
        final CountDownLatch latch = new CountDownLatch(1);
        ClientConnection connection = null;
        // The token check uses the path before the query is appended.
        final String token = getAccessToken(site, isApiUrl(url));
        try {
            LOGGER.debug("request(get) base: {} - url: {}", node.getBaseUri(), url);
            URI serverAddress = new URI(node.getBaseUri());
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();

            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            // getFormDataString adds no '?' or leading '&'. The url must already end with its
            // separator, for example "/gpapi/list?" plus {"page":2} gives "/gpapi/list?page=2".
            if (null != data && !data.isEmpty()) {
                // url is reassigned as well, so the error log shows the full path that was
                // requested.
                url += getFormDataString(data);
                pholder.setKey(url);
            }

            // contact
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.GET)
                            .setPath(pholder.getKey());
                    if (!Strings.isNullOrEmpty(token)) {
                        request.getRequestHeaders().put(Headers.AUTHORIZATION, "Bearer " + token);
                    }
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    pholder.getValue().sendRequest(request, createClientCallback(reference, latch, null));
                }
            });
            latch.await(3, TimeUnit.SECONDS);

            ClientResponse clientResp = reference.get();
            if (null == clientResp || clientResp.getResponseCode() != StatusCodes.OK) {
                throw new BaseException("client.network.fail");
            }

            String response = reference.get().getAttachment(RESPONSE_BODY);
            return ActionResult.parse(response);
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail post to url: " + url, e);
            throw new BaseException(e, "client.network.fail");
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Connects to the full URL and also sends it as the request path. No token is set and the
     * Host header comes from the URL, so this form does not depend on any registered node.
     */
    public String sendGet(String url, Map<String, Object> data) throws BaseException {

        final CountDownLatch latch = new CountDownLatch(1);
        ClientConnection connection = null;
        try {
            LOGGER.debug("request(get) url: {}", url);
            // The full URL supplies the scheme, host and port to connect to. The same string, plus
            // any query, is sent as the request path.
            URI serverAddress = new URI(url);
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();

            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            if (null != data && !data.isEmpty()) {
                url += getFormDataString(data);
                pholder.setKey(url);
            }

            // contact
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.GET)
                            .setPath(pholder.getKey());
                    // getHost() carries no port, so the Host header never includes one even when
                    // the URL does.
                    request.getRequestHeaders().put(Headers.HOST, serverAddress.getHost());
                    pholder.getValue().sendRequest(request, createClientCallback(reference, latch, null));
                }
            });
            latch.await(3, TimeUnit.SECONDS);

            ClientResponse clientResp = reference.get();
            if (null == clientResp || clientResp.getResponseCode() != StatusCodes.OK) {
                throw new BaseException("client.network.fail");
            }

            // Returns the raw body string without parsing. It is null if the wait ended before the
            // body was fully read.
            return reference.get().getAttachment(RESPONSE_BODY);
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail post to url: " + url, e);
            throw new BaseException(e, "client.network.fail");
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Downloads a path into a new file under cachePath and returns the string that
     * FileReadListener hands to readDone. An unregistered site is not an error here; the url
     * itself is then used as the address to connect to.
     */
    public String getBinary(String site, String url) throws BaseException {
        final NodeAccess node = sites.get(site);
        final CountDownLatch latch = new CountDownLatch(1);

        ClientConnection connection = null;
        // For an unregistered site getAccessToken returns null, so no Authorization header is
        // sent.
        final String token = getAccessToken(site, isApiUrl(url));
        try {
            String baseUrl = node == null ? url : node.getBaseUri();
            URI serverAddress = new URI(baseUrl);
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();

            // Guava returns an empty string when the last path segment has no dot, so the cache
            // file then has no extension.
            String extension = Files.getFileExtension(url);
            // A new binary id per call gives every download its own cache path, so two downloads
            // of the same url never share a file.
            InfoId binaryId = IdKeys.newInfoId(BaseIdKey.BINARY);
			String cacheFile = Binaries.getBinaryHashPath(binaryId, extension);
			// Paths.get rejects a null cachePath, so setCachePath must have been called first.
			final Path cache = Paths.get(cachePath, cacheFile);

            //prepare
            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            // Built inline instead of through createClientCallback because the body goes to a file
            // rather than to a string in memory.
            final ClientCallback<ClientExchange> callback = new ClientCallback<ClientExchange>() {
                @Override
                public void completed(final ClientExchange result) {
                    result.setResponseListener(new ClientCallback<ClientExchange>() {

                        @Override
                        public void completed(ClientExchange result) {
                            // The response is recorded before its body is read. A write error
                            // therefore leaves a 200 response with no RESPONSE_BODY, which the
                            // null check after the wait turns into a failure.
                            reference.set(result.getResponse());
                            HeaderMap headers = result.getResponse().getResponseHeaders();
                            // Content-Disposition values are only logged; the cache file name
                            // comes from the binary id, not from this header.
                            HeaderValues vs = headers.get(Headers.CONTENT_DISPOSITION);
                            if( null != vs){
                                for(String v : vs){
                                    LOGGER.debug("value : {}", v);
                                }
                            }

                            // Streams the response channel into the cache file. readDone stores
                            // its string as the body and releases the waiting thread.
                            new FileReadListener(cache, result.getConnection().getBufferPool()){
                                protected void readDone(String string) {
                                    result.getResponse().putAttachment(RESPONSE_BODY, string);
                                    if (LOGGER.isDebugEnabled()) LOGGER.debug("response: {}", string);
                                    latch.countDown();
                                }

                                protected void error(IOException e) {
                                    e.printStackTrace();
                                    cache.toFile().delete();    // no partial file stays
                                    latch.countDown();
                                }
                            }.setup(result.getResponseChannel());

                        }

                        public void failed(IOException e) {
                            e.printStackTrace();
                            latch.countDown();
                        }
                    });

                    try {
                        // A GET has no body, so writes are shut down at once to end the request.
                        // If the flush cannot finish now, a flushing listener completes it when
                        // the channel becomes writable.
                        result.getRequestChannel().shutdownWrites();
                        if (!result.getRequestChannel().flush()) {
                            result.getRequestChannel().getWriteSetter().set(ChannelListeners.<StreamSinkChannel>flushingChannelListener(null, null));
                            result.getRequestChannel().resumeWrites();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        latch.countDown();
                    }

                }

                public void failed(IOException e) {
                    e.printStackTrace();
                    latch.countDown();
                }
            };


            // contact
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.GET)
                            .setPath(url);
                    if (!Strings.isNullOrEmpty(token)) {
                        request.getRequestHeaders().put(Headers.AUTHORIZATION, "Bearer " + token);
                    }
                    request.getRequestHeaders().put(Headers.HOST, serverAddress.getHost());

                    pholder.getValue().sendRequest(request, callback);
                }
            });

            // Waits at most 3 seconds for the whole file. A larger download that is still running
            // when the wait ends has no body attachment yet and is reported as a failure.
            latch.await(3, TimeUnit.SECONDS);

            ClientResponse clientResp = reference.get();
            if (null == clientResp || clientResp.getResponseCode() != StatusCodes.OK) {
                throw new BaseException("client.network.fail");
            }

            String response = reference.get().getAttachment(RESPONSE_BODY);
            if (null == response) {     // the body was not written whole
                throw new BaseException("client.network.fail");
            }

            return response;
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail post to url: " + url, e);
            throw new BaseException(e, "client.network.fail");
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Picks a token for the site, or null when none is needed and none is held. A client-access
     * node returns a valid token unchanged and, when required, issues a client token. Otherwise a
     * valid token is refreshed first if refreshable, and a missing one is issued as a user token
     * when required. For example, a user node whose token is invalid, asked for a non-api path,
     * gets null. A client-access node whose token is invalid, asked for a non-api path, falls
     * through to the later checks and also gets null.
     */
    private String getAccessToken(String site, boolean required) throws BaseException {
        NodeAccess node = sites.get(site);
        if (null == node) return null;
        if (node.isClientAccess()) {
            if (node.isTokenValid()) {
                return node.getAccessToken();
            }
            if(required) {
                CoreConsts.TokenState state = issueClientToken(site);
                if (state == CoreConsts.TokenState.VALID_TOKEN) {
                    return node.getAccessToken();
                }
                throw new BaseException("no.token.access");
            }
        }
        if (node.isTokenValid()) {
            // The refresh result is ignored; getAccessToken returns whatever token the node holds
            // afterwards, the new one only if the refresh succeeded.
            if (node.isRefreshable()) refreshUserToken(site);
            return node.getAccessToken();
        }
        if(required) {
            CoreConsts.TokenState state = issueUserToken(site);
            if (state == CoreConsts.TokenState.VALID_TOKEN) {
                return node.getAccessToken();
            }
            throw new BaseException("no.token.access");
        }
        return null;
    }

    /**
     * Builds the callback shared by sendPost, sendGet and the token methods. It writes postdata
     * for a POST, stores the response, reads the body into RESPONSE_BODY, and counts the latch
     * down exactly once on each outcome.
     */
    private ClientCallback<ClientExchange> createClientCallback(final AtomicReference<ClientResponse> reference,
                                                                final CountDownLatch latch, final String postdata) {
        return new ClientCallback<ClientExchange>() {
            @Override
            public void completed(final ClientExchange result) {

                // Only a POST with a non-empty body gets a write listener; that listener then owns
                // the request channel, so the explicit shutdown below is skipped for it.
                if (result.getRequest().getMethod().equals(Methods.POST) && !Strings.isNullOrEmpty(postdata)) {
                    LOGGER.debug("post data: {}", postdata);
                    new StringWriteChannelListener(postdata).setup(result.getRequestChannel());
                }

                result.setResponseListener(new ClientCallback<ClientExchange>() {
                    @Override
                    public void completed(ClientExchange lresult) {

                        // The response is stored as soon as headers arrive, so a status check can
                        // succeed even when the body read has not finished.
                        reference.set(lresult.getResponse());

                        new StringReadChannelListener(lresult.getConnection().getBufferPool()) {
                            @Override
                            protected void stringDone(String string) {
                                result.getResponse().putAttachment(RESPONSE_BODY, string);

                                if (LOGGER.isDebugEnabled()) LOGGER.debug("response: {}", string);

                                // The countdown comes after the body is attached, so a waiter
                                // released by it always finds RESPONSE_BODY set.
                                latch.countDown();
                            }

                            @Override
                            protected void error(IOException e) {
                                e.printStackTrace();
                                latch.countDown();
                            }
                        }.setup(lresult.getResponseChannel());
                    }

                    public void failed(IOException e) {
                        e.printStackTrace();
                        latch.countDown();
                    }
                });

                // Covers every request that has no body to write: any GET, and a POST whose
                // postdata is null or empty. These must end the request channel themselves or the
                // server would keep waiting for a body.
                if( result.getRequest().getMethod().equals(Methods.GET) || Strings.isNullOrEmpty(postdata)){
                    try {
                        result.getRequestChannel().shutdownWrites();
                        if (!result.getRequestChannel().flush()) {
                            result.getRequestChannel().getWriteSetter().set(ChannelListeners.<StreamSinkChannel>flushingChannelListener(null, null));
                            result.getRequestChannel().resumeWrites();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        latch.countDown();
                    }
                }
            }

            @Override
            public void failed(IOException e) {
                e.printStackTrace();
                latch.countDown();
            }
        };
    }

    /**
     * Encodes each entry as key=value in UTF-8 and joins the pairs with '&', in the map's
     * iteration order. Values use %20 for spaces while keys keep URLEncoder's '+', so {"a b":"x
     * y"} becomes "a+b=x%20y". A literal '+' in a value is already %2B and is not affected. A null
     * value throws a NullPointerException from toString.
     */
    private String getFormDataString(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8).replaceAll("\\+", "%20"));
        }

        return result.toString();
    }

    /**
     * Matches "/gpapi" anywhere in the string, including inside a query, so "/x?next=/gpapi" also
     * counts as an api url and requires a token.
     */
    private boolean isApiUrl(String url){
        return url.indexOf("/gpapi") >= 0;
    }

    // token

    public CoreConsts.TokenState issueClientToken(String site) {
        // Gets a client token in two steps on one connection: a GET to the ping path returns a
        // challenge token and a trace, then the secret is replaced by an HMAC of that challenge
        // and posted to the authorize path. Returns VALID_TOKEN on success and UNKNOWN when either
        // reply is not a success. On a network error or timeout it returns INVALID_TOKEN and
        // clears the node's token data.
        final NodeAccess node = sites.get(site);
        Preconditions.checkNotNull(node, "The authen data is not ready." );
        String url = "/opapi/ping";

        ClientConnection connection = null;
        try {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("request(get) base: {} - url: {}", node.getBaseUri(), url);
            URI serverAddress = new URI(node.getBaseUri());
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();
            // One connection carries both the ping and the authorize request.
            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            final CountDownLatch getLatch = new CountDownLatch(1);
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.GET)
                            .setPath(pholder.getKey());
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    pholder.getValue().sendRequest(request, createClientCallback(reference, getLatch, null));
                }
            });
            getLatch.await(3, TimeUnit.SECONDS);
            // If the ping reply did not arrive within 3 seconds, responseBody throws IOException
            // and the catch below clears the token data.
            String response = responseBody(reference);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("ping response: {}", response);

            ActionResult result = parseResult(response, false);
            if(!result.isSuccess()){
                return CoreConsts.TokenState.UNKNOWN;
            }

            // A copy, so the secret replaced below is never written back into the node's authen
            // data.
            Map<String, Object> postMap = Maps.newHashMap(node.getAuthenData().getDataMap());
            Map<String, String> dataMap = (Map<String, String>)result.getData();
            String token = dataMap.get("token");
            String trace = dataMap.get("trace");
            // Mode 20 replaces client_secret and mode 30 replaces node_secret, each as
            // hmacCrypt(token, secret) + "." + trace. Any other mode posts the authen data
            // unchanged.
            if(node.getAccessMode() == 20){        // client access
                String passwd = CryptoUtils.hmacCrypt(token, (String)postMap.get("client_secret"));
                passwd += "." + trace;
                postMap.put("client_secret", passwd);
            }
            else if(node.getAccessMode() == 30){   // node access
                String passwd = CryptoUtils.hmacCrypt(token, (String)postMap.get("node_secret"));
                passwd += "." + trace;
                postMap.put("node_secret", passwd);
            }

            // post
            url = "/gpapi/authorize";
            if (LOGGER.isDebugEnabled()) LOGGER.debug("request(post) base: {} - url: {}", node.getBaseUri(), url);

            String postdata = JsonUtils.toJson(postMap);
            // Cleared so a POST that times out makes responseBody throw instead of returning the
            // ping's body.
            reference.set(null);
            // The Runnable reads the path from pholder, so the key must change before it is
            // scheduled.
            pholder.setKey(url);
            final CountDownLatch postLatch = new CountDownLatch(1);
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.POST)
                            .setPath(pholder.getKey());
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    request.getRequestHeaders().put(Headers.CONTENT_TYPE, "application/json");
                    request.getRequestHeaders().put(Headers.TRANSFER_ENCODING, "chunked");
                    pholder.getValue().sendRequest(request, createClientCallback(reference, postLatch, postdata));
                }
            });
            postLatch.await(3, TimeUnit.SECONDS);
            response = responseBody(reference);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("post response: {}", response);

            result = parseResult(response, false);
            if(result.isSuccess()){
                // The stored token data is what isTokenValid and getAccessToken read on later
                // calls.
                node.setTokenData((Map<String, Object>)result.getData());
            }
            return result.isSuccess() ? CoreConsts.TokenState.VALID_TOKEN : CoreConsts.TokenState.UNKNOWN;
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail get token from site: " + site, e);
            node.setTokenData(null);
            return CoreConsts.TokenState.INVALID_TOKEN;
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Same ping-then-authorize handshake as issueClientToken for a user login, with the same
     * return values. Here the password field is always the one replaced, whatever the access mode.
     */
    public CoreConsts.TokenState issueUserToken(String site) {
        final NodeAccess node = sites.get(site);
        Preconditions.checkNotNull(node, "The authen data is not ready." );
        String url = "/opapi/ping";

        ClientConnection connection = null;
        try {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("request(get) base: {} - url: {}", node.getBaseUri(), url);
            URI serverAddress = new URI(node.getBaseUri());
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();
            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            final CountDownLatch getLatch = new CountDownLatch(1);
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.GET)
                            .setPath(pholder.getKey());
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    pholder.getValue().sendRequest(request, createClientCallback(reference, getLatch, null));
                }
            });
            getLatch.await(3, TimeUnit.SECONDS);
            String response = responseBody(reference);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("ping response: {}", response);

            ActionResult result = parseResult(response, false);
            if(!result.isSuccess()){
                return CoreConsts.TokenState.UNKNOWN;
            }

            // update postMap
            Map<String, Object> postMap = Maps.newHashMap(node.getAuthenData().getDataMap());
            Map<String, String> dataMap = (Map<String, String>)result.getData();
            String token = dataMap.get("token");
            String trace = dataMap.get("trace");
            // The body carries hmacCrypt(token, password) + "." + trace in place of the stored
            // password, so each challenge from the ping gives a different value.
            String passwd = CryptoUtils.hmacCrypt(token, (String)postMap.get("password"));
            passwd += "." + trace;
            postMap.put("password", passwd);

            // post
            url = "/gpapi/authorize";
            if (LOGGER.isDebugEnabled()) LOGGER.debug("request(post) base: {} - url: {}", node.getBaseUri(), url);

            String postdata = JsonUtils.toJson(postMap);
            // As in issueClientToken, clearing the reference keeps the ping reply from being
            // mistaken for the authorize reply.
            reference.set(null);
            pholder.setKey(url);
            final CountDownLatch postLatch = new CountDownLatch(1);
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.POST)
                            .setPath(pholder.getKey());
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    request.getRequestHeaders().put(Headers.CONTENT_TYPE, "application/json");
                    request.getRequestHeaders().put(Headers.TRANSFER_ENCODING, "chunked");
                    pholder.getValue().sendRequest(request, createClientCallback(reference, postLatch, postdata));
                }
            });
            postLatch.await(3, TimeUnit.SECONDS);
            response = responseBody(reference);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("post response: {}", response);

            result = parseResult(response, false);
            if(result.isSuccess()){
                node.setTokenData((Map<String, Object>)result.getData());
            }
            return result.isSuccess() ? CoreConsts.TokenState.VALID_TOKEN : CoreConsts.TokenState.UNKNOWN;
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail get token from site: " + site, e);
            node.setTokenData(null);
            return CoreConsts.TokenState.INVALID_TOKEN;
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * Posts a refresh_token grant, with the refresh token from the stored token data and the scope
     * from the authen data, to the authorize path. On success it replaces the node's token data.
     */
    public CoreConsts.TokenState refreshUserToken(String site) {
        NodeAccess node = sites.get(site);
        Preconditions.checkNotNull(node, "The authen data is not ready.");
        final CountDownLatch latch = new CountDownLatch(1);

        ClientConnection connection = null;
        final String url = "/gpapi/authorize";
        try{
            LOGGER.debug("request(post) to base: {} - url: {}", node.getBaseUri(), url);
            Map<String, String> postMap = Maps.newHashMap();
            Map<String, Object> authMap = node.getAuthenData().getDataMap();
            // Expects token data stored by an earlier issue call. With none stored, the get below
            // throws NullPointerException, which the catch does not cover.
            Map<String, Object> dataMap = node.getTokenData();
            postMap.put("grant_type", "refresh_token");
            String refresh = (String)dataMap.get("refresh_token");
            String scope = (String)authMap.get("scope");
            postMap.put("refresh_token", refresh);
            postMap.put("scope", scope);
            String postdata = JsonUtils.toJson(postMap);
            URI serverAddress = new URI(node.getBaseUri());
            final AtomicReference<ClientResponse> reference = new AtomicReference<>();
            connection = client.connect(serverAddress, worker, BUFFER_POOL, OptionMap.EMPTY).get();
            final KVPair<String, ClientConnection> pholder = KVPair.newPair(url, connection);

            // contact
            connection.getIoThread().execute(new Runnable() {
                @Override
                public void run() {
                    final ClientRequest request = new ClientRequest()
                            .setMethod(Methods.POST)
                            .setPath(url);
                    request.getRequestHeaders().put(Headers.HOST, node.getHost());
                    request.getRequestHeaders().put(Headers.CONTENT_TYPE, "application/json");
                    request.getRequestHeaders().put(Headers.TRANSFER_ENCODING, "chunked");
                    pholder.getValue().sendRequest(request, createClientCallback(reference, latch, postdata));
                }
            });
            // This wait is 1 second, shorter than the 3 seconds used by the other requests.
            latch.await(1, TimeUnit.SECONDS);
            String response = responseBody(reference);

            ActionResult result = parseResult(response, false);
            if(result.isSuccess()){
                node.setTokenData((Map<String, Object>)result.getData());
            }
            return result.isSuccess() ? CoreConsts.TokenState.VALID_TOKEN : CoreConsts.TokenState.UNKNOWN;
        } catch (CancellationException | IOException | URISyntaxException | InterruptedException e) {
            LOGGER.error("fail post to url: " + url, e);
            // Unlike the issue methods, a failed refresh leaves the existing token data in place.
            return CoreConsts.TokenState.INVALID_TOKEN;
        } finally {
            IoUtils.safeClose(connection);
        }
    }

    /**
     * The body of the response, or an IOException when no response arrived before the wait ended.
     */
    private static String responseBody(AtomicReference<ClientResponse> reference) throws IOException {
        ClientResponse response = reference.get();
        // The body can still be null when a response arrived but its read had not finished;
        // parseResult then reports a parse error.
        if (null == response) throw new IOException("no response from the node");
        return response.getAttachment(RESPONSE_BODY);
    }

    /**
     * Turns a JSON reply into an ActionResult holding meta state, message and code, plus a map of
     * the token fields when metaOnly is false. For
     * {"meta":{"state":"success"},"data":{"token":"t","trace":"r"}} the map has token t, trace r
     * and expires_in 0, since intValue of a missing field is 0.
     */
    protected ActionResult parseResult(String response, boolean metaOnly) {
        ActionResult rtv = new ActionResult();
        try {
            JsonNode root = JsonUtils.JSON_MAPPER.readTree(response);
            ActionResult.Meta meta = new ActionResult.Meta(
                    root.path("meta").path("state").textValue(),
                    root.path("meta").path("message").textValue());
            // The code is kept as text; getMetaCode can map it onto a TokenState.
            meta.setCode(root.path("meta").path("code").textValue());
            rtv.setMeta(meta);

            if (!metaOnly) {
                JsonNode data = root.path("data");
                Map<String, Object> map = Maps.newHashMap();
                // Only these six fields are copied, and a data value that is not a JSON object
                // leaves the map without any of them.
                if (data.isObject()) {
                    map.put("token", data.path("token").textValue());
                    map.put("trace", data.path("trace").textValue());
                    map.put("access_token", data.path("access_token").textValue());
                    map.put("refresh_token", data.path("refresh_token").textValue());
                    map.put("token_type", data.path("token_type").textValue());
                    map.put("expires_in", data.path("expires_in").intValue());
                }
                map.values().remove(null);
                rtv.setData(map);
            }

        } catch (Exception e) {
            rtv = ActionResult.error("Error parse the response body:");
            LOGGER.error("Error parse the response body:{}", response);
        }

        return rtv;
    }

    /**
     * Maps a meta code onto TokenState by upper-casing it, so "valid_token" gives VALID_TOKEN. A
     * null, empty or unmatched code gives UNKNOWN, because valueOf's exception is caught.
     */
    protected CoreConsts.TokenState getMetaCode(String code) {
        if (Strings.isNullOrEmpty(code)) return CoreConsts.TokenState.UNKNOWN;
        code = code.toUpperCase();
        try {
            return CoreConsts.TokenState.valueOf(code);
        } catch (Exception e) {
            return CoreConsts.TokenState.UNKNOWN;
        }
    }


}
