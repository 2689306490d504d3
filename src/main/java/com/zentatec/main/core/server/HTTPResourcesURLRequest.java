/*
 * Asks the server for resource URLs for a build number, with optional emulator and sound-stream
 * flags. encodeParams writes buildNumber=N& first, then emulator=true only when emulator is set,
 * then soundstream=true only when soundStream is set. The last flag written gets no '&', but with
 * both flags false the buildNumber pair keeps its trailing '&'.
 */
package com.zentatec.main.core.server;

import com.zentatec.main.core.simulation.SysLogFile;

public class HTTPResourcesURLRequest extends HTTPRequest {

    private static String REQPARAM_BUILD_NO = "buildNumber";

    private static String REQPARAM_SOUNDSTREAM = "soundstream";
    
    private static String REQPARAM_EMULATOR = "emulator";

    protected int buildNumber;

    protected boolean soundStream;

    protected boolean emulator;

    HTTPResourcesURLRequest(int buildNo, boolean soundStream, boolean emulator, ServerRequestListener observer) {
        super(COMMAND_RESOURCES_URL, observer);

        this.buildNumber = buildNo;
        this.soundStream = soundStream;
        this.emulator = emulator;
    }

    @Override
    public void encodeParams(StringBuffer urlPrefix) {
        // Logs before and after encoding; the second entry holds the whole URL built so far, not
        // only these parameters.
        SysLogFile.getInstance().saveLogs("encode params"); //$NON-NLS-1$
        HTTPRequest.encodeParam(urlPrefix, REQPARAM_BUILD_NO, encode(buildNumber), false);
        if (soundStream) {
            if (emulator) {
                HTTPRequest.encodeParam(urlPrefix, REQPARAM_EMULATOR, encode(emulator), false);
            }
            HTTPRequest.encodeParam(urlPrefix, REQPARAM_SOUNDSTREAM, encode(soundStream), true);
        } else {
            if (emulator) {
                HTTPRequest.encodeParam(urlPrefix, REQPARAM_EMULATOR, encode(emulator), true);
            }
        }
        SysLogFile.getInstance().saveLogs("params " + urlPrefix.toString()); //$NON-NLS-1$

    }

}
