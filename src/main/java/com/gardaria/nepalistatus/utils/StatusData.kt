/*
 * Mutable record for one status post; fields start null, count at 1.
 */
package com.gardaria.nepalistatus.utils

class StatusData
{
    var author:String?=null
    var title:String?=null
    var link:String?=null
    var image:String?=null
    var video:String?=null
    var date:String?=null
    var description:String?=null
    var count=1
}
