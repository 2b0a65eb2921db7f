package com.fq.orgenpesona;

/**
 * The audio cache as a service offers it. AudioCacheService implements it; nothing calls through
 * it, so it has no members.
 */
public interface AudioCacheApi {
}
