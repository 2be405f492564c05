import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance makes one request; a follow-up step starts a fresh thread rather than reusing this
 * one.
 */
public class HttpFetchThread extends Thread
{

    String url = "";
    RaceCanvas engine = null;
    public boolean fetchResult = false;
    public boolean fetchRegister = false;
    public boolean fetchLogin = false;
    public boolean noRetry = false;

    static final int RETRY_DELAY = 2000;
    static final int MAX_RETRIES = 60;

    boolean retryAfterDone=false;

    public HttpFetchThread(RaceCanvas engine,boolean retry)
    {
        super();
        this.engine = engine;
        retryAfterDone=retry;
    }

    /**
     * Waits until the engine is no longer busy, then fetches the selected URL
     * and hands the response code to the engine.
     */
    public void run()
    {
        int retries = 0;
        // Waits up to MAX_RETRIES * RETRY_DELAY (60 * 2000 ms = 2 minutes) for the engine to stop
        // being muted; if it is still muted after that, nothing is fetched.
        while (engine.muted && retries < MAX_RETRIES)
        {
            try
            {
                Thread.sleep(RETRY_DELAY);
                retries++;
            }
            catch (Exception ex)
            {
            }
        }
        if (!engine.muted)
        {


            // If several flags are set, the last matching builder wins, so the order login, result,
            // register decides the URL.
            if (fetchLogin)
            {
                url = engine.buildLoginUrl();
            }
            if (fetchResult)
            {
                url = engine.buildResultUrl();
            }
            if (fetchRegister)
            {
                url = engine.buildRegisterUrl();
            }
            String resp = fetchUrl();
            int code = parseResponseCode(resp);
            if (fetchRegister)
            {
                engine.sendRegistration(code, true);

                // A -6 code means the HTTP-Version error seen in fetchUrl; in that case submission
                // is started again instead of moving on to the login fetch.
                if (code == -6 && !noRetry)
                {


                    engine.startSubmit(retryAfterDone);


                }
                else
                {

                    HttpFetchThread fetch = new HttpFetchThread(engine,retryAfterDone);
                    fetch.fetchLogin = true;
                    fetch.start();
                }

            }
            if (fetchResult)
            {
                engine.showError(code);

            }
            if (fetchLogin)
            {
                engine.sendRegistration(code, false);
                // The chain register, login, result goes on to the result fetch only when the
                // retry flag was passed in.
                if (retryAfterDone){

                HttpFetchThread fetch = new HttpFetchThread(engine,retryAfterDone);
                fetch.fetchResult = true;
                fetch.start();
                }
            }



        }
    }

    public int parseResponseCode(String s)
    {
        // Returns -1 for a null, empty or non-numeric response; only the first space-separated
        // token is parsed, so "200 OK" gives 200.
        int code = -1;
        try
        {

            int space = s.trim().indexOf(' ');
            if (space != -1)
            {
                s = s.substring(0, space);
            }
            code = Integer.parseInt(s);
        }
        catch (Exception ex)
        {

        }
        return code;
    }

    /*
     * Sends a GET request to url and returns the trimmed response body,
     * or "-6" when the connection reports an HTTP-Version error.
     */
    String fetchUrl()
    {

        DataInputStream mydis = null;

        HttpConnection httpc = null;
        String respBuf = null;

        // Muting here makes other fetch threads wait in run until the finally block unmutes, so
        // requests go one at a time.
        engine.setMuted(true);
        try
        {


            int errorCode = 0;
            httpc = (HttpConnection) Connector.open(url);
            httpc.setRequestMethod(HttpConnection.GET);
            Thread.yield();

            ByteArrayOutputStream bastr = new ByteArrayOutputStream();
            int ch;
            try
            {
                mydis = new DataInputStream(httpc.openInputStream());
                while ((ch = mydis.read()) != -1)
                {
                    bastr.write(ch);
                }
            }
            catch (IOException ex)
            {
                // A read failure with any other message leaves errorCode at 0, so the bytes read so
                // far are returned.
                if (ex.getMessage().startsWith("HTTP-Version"))
                {
                    errorCode = -6;
                }
            }
            if (errorCode != 0)
            {
                respBuf = errorCode + "";
            }
            else
            {
                respBuf = bastr.toString().trim();
            }
            // no longer need instances
            mydis.close();
            mydis = null;
            try
            {
                bastr.close();
            }
            catch (Exception ex)
            {
            }
            httpc.close();
            httpc = null;

        }
        catch (Exception ex)
        {
            System.out.println("sendHttp() err :" + ex);
        }
        finally
        {

            if (mydis != null)
            {
                try
                {
                    mydis.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (httpc != null)
            {
                try
                {
                    httpc.close();
                }
                catch (Exception ex)
                {
                }
            }
            engine.setMuted(false);

        }
        // Null if opening the connection or closing the stream threw before respBuf was set.
        return respBuf;
    }
}
