// Stand-in for Huawei HMS's TokenResult: the answer to a token request (the token itself comes by
// broadcast, as HMS sends it).
package com.huawei.hms.support.api.push;

public class TokenResult {
}
