/*
 * Searches the remote service for profiles holding given role names via a paged POST. It returns
 * either the first unblocked profile, all unblocked profiles, or their emails. searchProfile walks
 * one result at a time. getProfiles gathers whole pages, using the last profile UUID of a full
 * page as the cursor for the next request. Matches are turned into full users through
 * PoibProfileRepository.loadUserByUsername. Each such user therefore costs a profile request and a
 * role request on top of the search.
 */
package com.braridex.jmix.poib.userdetails;

import com.braridex.jmix.poib.client.PoibClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class PoibSearchProfileRepository {

    /**
     * Logs under the PoibClient category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PoibClient.class.getName());

    private static final ParameterizedTypeReference<List<Map<String, Object>>> PARAMETERIZED_RESPONSE_TYPE = new ParameterizedTypeReference<List<Map<String, Object>>>() {
    };
    /**
     * Page limit. A page that fills index PAGE_SIZE - 1 is taken as a sign that more results may
     * follow.
     */
    private static final int PAGE_SIZE = 20;

    private final PoibClient poibClient;
    private final PoibProfileRepository poibProfileRepository;

    public PoibSearchProfileRepository(PoibClient poibClient, PoibProfileRepository poibProfileRepository) {
        this.poibClient = poibClient;
        this.poibProfileRepository = poibProfileRepository;
    }

    /**
     * Returns first profile from profile search by roleTechName or null.
     *
     * @param roleTechName техническое название ролей
     * @return first profile from profile search by roleTechName or null
     */
    public UserDetails searchProfile(String... roleTechName) {
        // Rejects a null or zero-length array.
        Assert.notEmpty(roleTechName, "roleTechName cannot be empty");

        String profileUuid = null;

        // Each round asks for one profile after the last seen UUID. For example, if the first call
        // returns blocked profile A, the cursor becomes A. If the next returns unblocked B, B is
        // loaded. The loop returns null on an empty result or a missing UUID. It also returns null
        // if the same UUID comes back again, which keeps a repeating response from looping
        // forever.
        while (true) {
            Map<String, Object> profile = getProfile(profileUuid, roleTechName);
            if (profile != null
                    && profile.containsKey("profileUuid")
                    && !Objects.equals(profileUuid, profile.get("profileUuid"))) {
                profileUuid = (String) profile.get("profileUuid");

                // Only an explicit false counts as unblocked. A missing or null "blocked" value is
                // skipped like a blocked profile.
                if (Boolean.FALSE.equals(profile.get("blocked"))) {
                    // A load failure propagates as UsernameNotFoundException instead of moving on
                    // to the next profile.
                    return poibProfileRepository.loadUserByUsername(profileUuid);
                } else {
                    LOGGER.debug("Skip blocked {}", profile);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Returns profiles from profile search by roleTechName.
     *
     * @param roleTechName техническое название ролей
     * @return profiles from profile search by roleTechName
     */
    public List<UserDetails> searchProfiles(String... roleTechName) {
        Assert.notEmpty(roleTechName, "roleTechName cannot be empty");

        List<UserDetails> userDetails = new ArrayList<>();

        // The order follows HashMap values, so it is unspecified. One failing load aborts the
        // whole list.
        Collection<Map<String, Object>> profilesMap = getProfiles(roleTechName);

        for (Map<String, Object> profile : profilesMap) {
            userDetails.add(poibProfileRepository.loadUserByUsername((String) profile.get("profileUuid")));
        }

        return userDetails;
    }

    /**
     * Returns emails from profile search by roleTechName.
     *
     * @param roleTechName техническое название ролей
     * @return emails from profile search by roleTechName
     */
    public Set<String> searchEmails(String... roleTechName) {
        Assert.notEmpty(roleTechName, "roleTechName cannot be null");

        // The set removes duplicate addresses, and its iteration order is unspecified.
        Set<String> emails = new HashSet<>();

        Collection<Map<String, Object>> profilesMap = getProfiles(roleTechName);
        for (Map<String, Object> profile : profilesMap) {
            // Emails are read from the search result itself, so no per-profile load happens here.
            if (profile.get("email") != null) {
                emails.add((String) profile.get("email"));
            } else {
                LOGGER.debug("Skip without email {}", profile);
            }
        }

        return emails;
    }

    /**
     * Returns all profiles from profile search by roleTechName.
     *
     * @param roleTechName техническое название ролей
     * @return all profiles from profile search by roleTechName
     */
    private Collection<Map<String, Object>> getProfiles(String... roleTechName) {
        Assert.notEmpty(roleTechName, "roleTechName cannot be empty");

        // Keyed by UUID. This removes duplicates and lets the loop notice a profile it already
        // collected.
        Map<String, Map<String, Object>> profilesMap = new HashMap<>();
        String afterProfileUuid = null;

        boolean hasNext = true;

        // hasNext is reset before each page. Only a profile with a UUID at index PAGE_SIZE - 1
        // re-enables it, and its UUID becomes the cursor. For example, a 20-item page continues
        // after the 20th UUID, while a 7-item page stops. A 20th entry without a UUID also ends
        // paging.
        while (hasNext) {
            hasNext = false;

            List<Map<String, Object>> profiles = getProfiles(afterProfileUuid, roleTechName);
            if (profiles != null) {
                for (int i = 0; i < profiles.size(); i++) {
                    Map<String, Object> profile = profiles.get(i);
                    if (profile.containsKey("profileUuid")) {
                        String profileUuid = (String) profile.get("profileUuid");

                        // A repeated UUID ends paging entirely. This guards against a service that
                        // replays the same page.
                        if (profilesMap.containsKey(profileUuid)) {
                            hasNext = false;
                            break;
                        }
                        // As in searchProfile, only an explicit false is kept.
                        if (Boolean.FALSE.equals(profile.get("blocked"))) {
                            profilesMap.put(profileUuid, profile);
                        } else {
                            LOGGER.debug("Skip blocked {}", profile);
                        }

                        if (i == PAGE_SIZE - 1) {
                            afterProfileUuid = profileUuid;
                            hasNext = true;
                        }
                    }
                }
            }

        }
        return profilesMap.values();
    }

    /**
     * Returns first profile from profile search by roleTechName or null.
     *
     * @param afterProfileUuid пользователь, на котором нужно остановиться
     * @param roleTechName     техническое название ролей
     * @return Returns first profile from profile search by roleTechName or null
     */
    private Map<String, Object> getProfile(String afterProfileUuid, String... roleTechName) {

        // Uses limit 1, so searchProfile fetches one candidate per round.
        ResponseEntity<List<Map<String, Object>>> response = getResponse(buildRequest(1, afterProfileUuid, roleTechName));

        List<Map<String, Object>> profiles = response.getBody();
        if (profiles != null && !profiles.isEmpty()) {
            return profiles.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns profiles PAGE_SIZE from profile search by roleTechName.
     *
     * @param afterProfileUuid пользователь, на котором нужно остановиться
     * @param roleTechName     техническое название ролей
     * @return profiles PAGE_SIZE from profile search by roleTechName
     */
    private List<Map<String, Object>> getProfiles(String afterProfileUuid, String... roleTechName) {

        ResponseEntity<List<Map<String, Object>>> response = getResponse(buildRequest(PAGE_SIZE, afterProfileUuid, roleTechName));

        List<Map<String, Object>> profiles = response.getBody();

        // An empty list is turned into null, so callers test only for null.
        if (profiles != null && !profiles.isEmpty()) {
            return profiles;
        } else {
            return null;
        }
    }


    /**
     * For the single role "r1" and no cursor, the body is {limit, infoSystemTechName,
     * roleTechNames=[r1]}. hasAllRoles=true is added only for two or more names. afterProfileUuid
     * is added only when paging past a previous result.
     */
    private RequestEntity<?> buildRequest(int limit, String afterProfileUuid, String... roleTechName) {
        String url = poibClient.getProviderIdUrl() + "/v2/profiles/search";

        Map<String, Object> request = new HashMap<>();
        request.put("limit", limit);
        request.put("infoSystemTechName", poibClient.getClientAuthId());
        if (roleTechName.length > 1) {
            request.put("hasAllRoles", true);
        }
        request.put("roleTechNames", roleTechName);
        if (afterProfileUuid != null) {
            request.put("afterProfileUuid", afterProfileUuid);
        }
        URI uri = UriComponentsBuilder.fromHttpUrl(url).build().toUri();
        // Null variables are passed because all search parameters travel in the body, not the URL.
        HttpHeaders headers = poibClient.generateRequestHeaders(uri, null);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        return RequestEntity.post(url)
                .headers(headers)
                .body(request);
    }


    private ResponseEntity<List<Map<String, Object>>> getResponse(RequestEntity<?> request) {
        return poibClient.exchange(request, PARAMETERIZED_RESPONSE_TYPE);
    }
}
