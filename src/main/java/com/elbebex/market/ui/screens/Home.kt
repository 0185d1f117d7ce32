/*
 * Builds the market's home screen from a ready-made app list and callbacks, holding no state of
 * its own. The list is split once into in-house apps and the rest, which fill different sections.
 * Below a gradient header with the search bar and a card of three promises, a `when` picks one
 * body: a loading note, a full-screen message, or a scrolling feed of topics, in-house cards,
 * categories, the ranking link and a short app list. Every tap is passed straight to the caller
 * through the matching callback.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper

/**
 * The caller owns loading and errors, so `isLoading` and `message` only decide which body is
 * shown. For example, five apps with two in-house developers give two cards, three list rows and a
 * total of five.
 */
@Composable
fun HomeScreen(apps:List<AppItem>,isLoading:Boolean,message:String?,onSearch:()->Unit,onOpenApp:(AppItem)->Unit,onOpenTopic:(String)->Unit,onOpenCategory:(String)->Unit,onOpenRank:()->Unit,onOpenLocal:()->Unit){
    // In-house apps are recognised by the developer name prefix
    val own=apps.filter{it.developer.startsWith("双喜")};val rest=apps.filterNot{it.developer.startsWith("双喜")}
    // The outer column has the header, the promise card and the body as its only children, so the
    // body fills whatever height is left.
    Column(Modifier.fillMaxSize().background(paper),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
        Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(deepGreen,Color(0xFF163B35)))).padding(18.dp,16.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text("兴国县",color=Color.White.copy(.82f),fontSize=12.sp);Text("NORTHWIND 智能",color=Color.White.copy(.4f),fontSize=9.sp)}
            // The whole rounded bar is clickable and calls `onSearch`; it holds only a hint and
            // takes no text input.
            Spacer(Modifier.height(12.dp)); Row(Modifier.fillMaxWidth().background(Color.White.copy(.14f),RoundedCornerShape(22.dp)).clickable(onClick=onSearch).padding(15.dp,11.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){Text("搜索应用、本地服务",color=Color.White.copy(.6f),fontSize=13.sp)}
        }
        // The offset comes after the horizontal padding and before the background, so the card is
        // drawn 14dp higher and overlaps the header's bottom edge. An offset does not move the
        // layout slot, so the 14dp below the card stays empty.
        Row(Modifier.fillMaxWidth().padding(18.dp,0.dp).offset(y=(-14).dp).background(cardWhite,RoundedCornerShape(14.dp)).padding(0.dp,12.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){
            // `weight(1f)` gives each of the three pairs an equal third of the row; the first
            // string is the bold title and the second the caption.
            listOf("零捆绑" to "安装只有你要的","零开屏" to "打开就走","零广告位" to "搜索不被顶掉").forEach{Column(Modifier.weight(1f),horizontalAlignment=Alignment.CenterHorizontally){Text(it.first,color=ink,fontSize=12.sp,fontWeight=FontWeight.Bold);Text(it.second,color=muted,fontSize=9.sp)}}
        }
        when{
            // Loading is checked first, so any message or apps are hidden until loading ends.
            isLoading->Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Text("正在连接分发服务…",color=muted,fontSize=12.sp)}
            // A message fills the screen only when there are no apps to show; if some apps exist,
            // it becomes a line at the top of the feed.
            message!=null&&apps.isEmpty()->Box(Modifier.fillMaxSize().padding(24.dp),contentAlignment=Alignment.Center){Text(message,color=muted,fontSize=12.sp)}
            else->LazyColumn(Modifier.fillMaxSize()){
                if(message!=null)item{Text(message,color=muted,fontSize=12.sp)}
                // Each pair is a key and a label: the card shows the label, but the key is what
                // `onOpenTopic` receives.
                item{Row(Modifier.horizontalScroll(rememberScrollState()).padding(18.dp,12.dp),horizontalArrangement=Arrangement.spacedBy(12.dp)){listOf("local" to "本地精选","tools" to "实用工具").forEach{topic->TopicCard("专题",topic.second,"",deepGreen,Color(0xFF163B35)){onOpenTopic(topic.first)}}}}
                item{Spacer(Modifier.height(12.dp))}
                // If no app has the in-house prefix, this item is an empty row and keeps only its
                // padding.
                item{Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal=18.dp),horizontalArrangement=Arrangement.spacedBy(10.dp)){own.forEach{app->OwnCard(app){onOpenApp(app)}}}}
                // The total counts every app, in-house ones included, not just those in the list
                // below.
                item{Text("共 ${apps.size} 款应用",color=muted,fontSize=12.sp,modifier=Modifier.padding(18.dp,12.dp))}
                // Each category name is shown as a chip and passed unchanged to `onOpenCategory`.
                item{Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal=18.dp),horizontalArrangement=Arrangement.spacedBy(8.dp)){listOf("工具","生活","教育").forEach{name->Text(name,color=ink,fontSize=12.sp,modifier=Modifier.background(cardWhite,RoundedCornerShape(14.dp)).clickable{onOpenCategory(name)}.padding(12.dp,6.dp))}}}
                item{Row(Modifier.fillMaxWidth().clickable(onClick=onOpenRank).padding(18.dp,12.dp),horizontalArrangement=Arrangement.SpaceBetween){Text("排行榜",color=ink,fontSize=14.sp,fontWeight=FontWeight.Bold);Text("›",color=muted,fontSize=14.sp)}}
                // Only the first three non-in-house apps appear, in the order the caller gave
                // them; fewer than three gives fewer rows.
                items(rest.take(3)){app->Row(Modifier.fillMaxWidth().clickable{onOpenApp(app)}.padding(18.dp,10.dp),verticalAlignment=Alignment.CenterVertically){AppIcon(app,44,12);Spacer(Modifier.width(12.dp));Column{Text(app.name,color=ink,fontSize=13.sp,fontWeight=FontWeight.Bold,maxLines=1);Text("${app.category} · ${app.version}",color=muted,fontSize=9.sp)}}}
                item{Spacer(Modifier.height(24.dp))}
            }
        }
    }
}
/**
 * Because of `SpaceBetween`, the kicker sits at the top of the fixed 236×138dp card and the title
 * block sits at the bottom.
 */
@Composable internal fun TopicCard(kicker:String,t:String,s:String,start:Color,end:Color,onClick:()->Unit)=Column(Modifier.width(236.dp).height(138.dp).background(Brush.linearGradient(listOf(start,end)),RoundedCornerShape(18.dp)).clickable(onClick=onClick).padding(16.dp),verticalArrangement=Arrangement.SpaceBetween,horizontalAlignment=Alignment.Start){Text(kicker,color=Color.White.copy(.55f),fontSize=9.sp,fontWeight=FontWeight.Bold);Column(horizontalAlignment=Alignment.Start){Text(t,color=Color.White,fontSize=19.sp,fontWeight=FontWeight.Black,lineHeight=25.sp);Spacer(Modifier.height(6.dp));Text(s,color=Color.White.copy(.66f),fontSize=9.sp)}}
/**
 * This card is `internal` rather than private, so other screens in the module can reuse it; its
 * icon and the category · version line match the rows in the home list.
 */
@Composable internal fun OwnCard(item:AppItem,onClick:()->Unit)=Column(Modifier.width(104.dp).background(cardWhite,RoundedCornerShape(14.dp)).clickable(onClick=onClick).padding(12.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){AppIcon(item,44,12);Spacer(Modifier.height(9.dp));Text(item.name,color=ink,fontSize=12.sp,fontWeight=FontWeight.Bold,maxLines=1);Text("${item.category} · ${item.version}",color=muted,fontSize=9.sp)}
