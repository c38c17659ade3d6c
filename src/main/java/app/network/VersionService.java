/*
 * Declares one call that fetches the latest version response from a fixed path.
 */
package app.network;

import com.lormenix.danar.util.network.china.response.VersionResponse;

import platform.b_2;

import f5.o_2;

public interface VersionService {

    @o_2("/DanaClone/app_chn_last.jsp")
    b_2<VersionResponse> fetchVersion();
}
