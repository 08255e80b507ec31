// Stand-in for the Baidu search SDK's MKSuggestionResult: a callback parameter type only; the
// stand-in MKSearch makes no suggestions.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
