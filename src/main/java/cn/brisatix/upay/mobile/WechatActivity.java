package cn.brisatix.upay.mobile;

import cn.brisatix.upay.ThemedActivity;

public class WechatActivity extends ThemedActivity {}
