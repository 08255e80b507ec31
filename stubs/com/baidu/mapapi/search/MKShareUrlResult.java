// Stand-in for the Baidu search SDK's MKShareUrlResult: a callback parameter type only; the
// stand-in MKSearch makes no share URLs.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
