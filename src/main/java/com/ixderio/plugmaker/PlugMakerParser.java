/*
 * Builds a parse tree of plugin instructions from a token stream. The constructor gives the shared
 * parsing tables to the Parser base class, which drives the parse and calls invokeReduceAction
 * each time a grammar rule is reduced. Each reduce case reads the rule's right-hand-side symbols
 * from _symbols starting at tos + 1. It returns one Symbol for the left-hand side, whose value is
 * a Condition, Instrument, MethodSig, list, map, modifier Integer or plain string. Some cases also
 * record conditions, aliases, templates and rules through inherited methods, so later rules in the
 * same input can look them up again.
 */
package com.ixderio.plugmaker;

import com.ixderio.beaver.ParsingTables;
import com.ixderio.beaver.Symbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A parser for the plugin-maker language. All grammar knowledge lives in PARSING_TABLES, and all
 * semantic work lives in the reduce switch below.
 */
public class PlugMakerParser extends Parser {
	/**
	 * Token codes the parser reads from the scanner. Each value is an index the encoded tables
	 * depend on, so none may be renumbered. The codes run from 0 to 49 without gaps. NOT_CONDITION
	 * (38) is declared after WRAP (39), but its value still fills the gap in order.
	 */
	public static class Terminals {
		public static final short EOF        = 0;
		public static final short FOR        = 1;
		public static final short LPAREN     = 2;
		public static final short RPAREN     = 3;
		public static final short OPEN_BRACE = 4;
		public static final short CLOSING_BRACE = 5;
		public static final short ALIAS      = 6;
		public static final short ACTION     = 7;
		public static final short CODE       = 8;
		public static final short CLASS      = 9;
		public static final short JAVA_CLASS_NAME = 10;
		public static final short IF         = 11;
		public static final short INSTANCEOF = 12;
		public static final short FIELD      = 13;
		public static final short AS         = 14;
		public static final short SEMICOLON  = 15;
		public static final short PROPERTY   = 16;
		public static final short APPLY      = 17;
		public static final short TO         = 18;
		public static final short CLASSPATH  = 19;
		public static final short METHOD     = 20;
		public static final short SET        = 21;
		public static final short WHEN       = 22;
		public static final short BEFORE     = 23;
		public static final short DO         = 24;
		public static final short AFTER      = 25;
		public static final short ONTHROW    = 26;
		public static final short FINALLY    = 27;
		public static final short FINALIZE   = 28;
		public static final short WITH       = 29;
		public static final short IMPLEMENT  = 30;
		public static final short IN         = 31;
		public static final short MAP        = 32;
		public static final short EXISTS     = 33;
		public static final short EQUALS_SIGN = 34;
		public static final short STRING     = 35;
		public static final short OR_CONDITION = 36;
		public static final short AND_CONDITION = 37;
		public static final short WRAP       = 39;
		public static final short NOT_CONDITION = 38;
		public static final short IMPLEMENTS = 40;
		public static final short TEMPLATE   = 41;
		public static final short NOT        = 42;
		public static final short VOID       = 43;
		public static final short COMMA      = 44;
		public static final short TRANSIENT  = 45;
		public static final short PUBLIC     = 46;
		public static final short PROTECTED  = 47;
		public static final short PRIVATE    = 48;
		public static final short JAVA_IDENTIFIER = 49;
	}

	/**
	 * One table object is shared by every parser instance. It is built once, when the class is
	 * initialised.
	 */
	static final ParsingTables PARSING_TABLES;
	static {
		// This string holds the encoded action and goto tables that the ParsingTables constructor
		// unpacks. It must match both the Terminals codes and the actionId numbering in
		// invokeReduceAction, so it must not be edited by hand.
		final String tableString = "U9pjNGUO55MsFjNTrJqpJ4xT8oWWC0Gn0CAWCWgA34bHaeeewBecLinhM0K38444n80W20P0HGK3ec12LqouQq2Hj8AhOW03O5xh$VVSqDLTPGz3U0oxtUSxwJ$frgtGnJ1YsHhd1XzoFCXutpn3D9lbASOl1FSpyUkzH9qzs6z#UQwAKInBZLy5liJ4h$CINUj1HlhbkMWforzDVXdaFqrqk9Teh0TRwfVdgkZCSfpnwuFpJNoObp0Z6RdEByyLdyQomFZxWojD$5elqGWFShTVdYjUnF9OurU1Rp3nQxn4NlGylpnNHPHbpFZTmPKc$ZSVEi#3dEERPuZgiXnd$EF0bIP#jG#Tuq7EzSsBqyj2qhxQfnF0bIPwbG#Twq5UzisBqnT2Kd$jutnSHGjCz4elqNmFzeLVdgjYFvPd6hyANDV4h$2XEv8HUi4tBnvVndAYySy5LvhuNxr44pp8QtvvBlgIioQQ$0l0bIPwkPVeTW$sfL#Ugs8HoukCNmNkQEANUOaMUh1R$F9S5IUnFDdumy0Nc$YbFlHACa83VVFYyJDO$idTWSuotYLUeZizoDb#UQxuPImd6dyA#7eJlzXBT9S7kSmlpnM$YUKiurU1HvluHJxqzsI4xlNDYyVlOpdHtG7tX$Okz19Dzo1p$V9SyGTPFcty#y7FcFXGB#7x8ncxqo$FLV4coyN6hmA$RU8N#D1NoGZzmpSl7d#7vVlk3dXUQUylNgANFCXAlpnN$4FM$p3#Al0J9duxtUhSBeYwidmIN2KHM1yeFTaWCxGL9pgLJgFJQH1cQEGUy9ScupQyjzmcY8QpV1Ryd4HWLIczn20pj1Kdkfp6q1Lq5VtD8C#3Aqt69ESEEjAPH8se2MmcF6MrzPNIcpJYHvYnMStGI5TdilCQQ39MEGas4xrihE#L$b4ZleGET1GTGx#PkbUSMvrbe5jnjYV3Ph8iRU7kaVhl6l4bTA0xw6QQQkewEQywhr9RQcVPyBfG3sf2hUWWAvCwK4iwWXRGeTIKcbDxvsiwZ0wtSkWGQa6jwM0wa0wWrvsRGUXWvL8Rgg1cTBGpqXb9yx1l8wdSoXUULImaw6kbHre5d9MlVVPAh1BAevdeTuT1hmEFS4RWl0Wz3WJFYWe9z5kfOLKn7jC#qvrqFCwiU1$jcf1tetEZLLTegp7w2Q#PaCwDD5vg82rO7g1zZfw8dVa8vwGFkcfiDUJlOlTW4tRl5hfDx1vikNlRzEvHbTWzuExTutj0IRrxevtHT1ucZAPoV1SAZuI4VaXgZSYemMINXn5xII5O5GqGgt9UX2TMzR1QrIyfLtKfEhoKiAhpqU55Ueg6OWVAkU$bgE7hFk5edPHz$qdVqRjKIO#Za#Zx5dVwAtgkG6QvkvCLsevz8zEf6NVIQ6AdZ9IThiJqgy69dQu1ieMFrTqfAsMd7#XN75jbKgUVqEK$daxPAJiDiOZEuKvLyKvM05swU8ukBrKdAqnDh7s1LJelw3F9lVRZNkNqQ4AlbgONUNivBw07MGsTZLXP$FWUenTzLbMKQbNEHlGGjOs1oqxkQwWyrIfe2DPG3zVuvmbxix$ltfIcNCNdwB63gx3sWIzhgsfSss37QvtFJ6tDrzp4AiU#VGRwr7N#Y9zQoJjtOChhavnFqKD#k9DpatEJS5YMIq$8kDPMtDSr#gEmKSuezaOnmfwGSQsjkAzhJ2U9k8uEddkVAEKLHZk#npjTgp$Ld9zQV0HxifPsedRIJfonIJGkwOpH3fwnFN44Et$qk#9wtNLNllpCsmLdP5UlQVTrUc#FhcdlV#AbL$7VkufqfxstK#suWdP#5RNX$I1TkzjhdR7Es7Yjz8I4BfTQ8nhN6FmnpXZT0yIUaA2nIe$HMThNDNhD2d6j6LujtQjqRResNRiNryfFiQejSUxYdztVHU8dG4AIaCvTWgJdrl4OwD$WAQodW24vDeLvYl3W9sZ9EWhv7#WSog9SMaFBELxYJB4EffbM7L5b5LhDMPVH7CgcRs1kfP$fToi8BEBSQpMb26Lm$tk1r0VIoBbNaCJSMhAEGiw4pg5rOhOpKoFWcSA3xzRPd35JHo7lWTQpxz48#1xX2Soj9IlwH7cVG7u26WAwnza0XWLiWxC1SWYqu0qIPMI8mOTeJxByEEU3XZZhmR3WhtVMCxgUURr4PPx1ppVULEWSX7EfZZDL8#2fmeFlrjcSCLL78MT0w$sOeH7m3E49pAqbwoZaT6WzUxf6mDE51z#jipbZkev2tWsjPz#j4V3TmXEOMqlMKSXfCiePqpG2dYOyWRcrP1s5d2YZd35H8#29mXEOMqlMKSW9CieP4pG2dY0yWRcrP1s5d2MZd35B8#1PmXEOMqlMKStgivoz4cVM7znxvBxtdEUi2F2ckfApwjFNLYDFvHT9bS$lSEMIUAMpH5S2RIGzPubRIrRqh4OWdrMxnQZqOBcqP4NFQ0Jo6LN9gFHWkRHaHOiq0hb8LJ8gFLWkBLdHqng1V5fLCYezM2ujMT52ZK0kL9MCIW#MIqjMz9H689zIbOnA3vPBIrRqf4OWdrILZ4eFbajBLZHV8v3pLIMZqeFbqf8LFQOHoCTK9QFIW#NIaXKzgX78HrKbezA3vTAI5JsY4SX7L2MZqeFbqf8LpTC8v3nLoQZqOBcqP4KFQmJoOLN9gFHWkRHaHGzf1F8XLScez62vj6H53se4ya5LoQZqOBcqP4LpDG8vLrKoAZrOBYrPqHoDGCvHbOnA3vPBIrOqMoEGirKbezA3vTAI5JsX4SWdLELi#jgPhPz34hNAMBkVGu#Bvv2CEe$BIZo77aV7noNcrf8LBT08v08rar7fmN9foOeUq0Za0wgIKUd1Scd9YkxN2EJzgf9HwS5oQScAxjC8v7sgab7fmN9foOeMQmHoiQfaL7gmZ7RU5ZPRYwN57B0EeKoahENOsymWYd$#nN8Z$TjgHK6Pwxn5DeNfK$gCFXTl0yxPoRaKGWuvRmbApAKBWNyCNiih#rZOL0#oBzk3LQS$ism8f1lrf5xK6vwe$1bw7vMpdFv2zQY4#egtwkHAV9EQIWVhSdwHMbV2BW6Bzt65IWqvn$cN93Np1xrQOGEj1wGlh1yyg$qXQRLReHkeogrYjP1zdQsGoPLRNQjT0zuYDLTkmMhNE5kOjnXqZPICCy5R3VvUQev#3tmrfE3l3RfQIiQPuAq2VoSrHxy3lWfIy7S6NIKbuqpmFW9lavgZsu1$12bucq4$af9n9dWhmJzABSyAy9KuAolvh2XKQiWvpaf9y3u4$oIrgbm9kmGiAXKgDUGSvqD9y3vGCQL5NDZCRoP69Iu9rWh6tdHMW44SMo5nvmqPDLcCIuBrFcDlEE#3GHnxN#BEwp9giXYN1EiznbvttWE3EFQUn9tbCcgo69S4wrt6bZllWa4SUrVXDygeoM9S4gntE7GvjFpT9H5xH#CgwlASToJ1MgTYwypUlYDiwIT69Iw9#5vXTAsfN8Sxct1dYyzW1UexcnBlCluye2lvcL1zvIVqiNKGFwask2h59$wamfyQQNrI3YNcwEym2UDTMdpSts7VydVOjtnCIk8xx5lGD#nzusoMKY2GtoXaiv1gBxuHLQ3DvFCH5RJ0sIGgd4q05h4a8O5kegNq2Btgoj$aQV66EyfnYm9ureVuoIrsGZprwr0s$joOYpiidmge4F5YF7jBAKenAiCpkIxsVL$QZ#hZYTUGzgUEr9YQK1jgIiseERMWhjII3gU3w60wX5hvpcZfcK7LpAZW6QtDZ0hqw91oHW$FZ5EgcH7a6MHc78OPePGpkdjcDAbcHakU4KYOqQs6Cwex7$8uGcP6MyoegE7vgEuuEkw2yr7TSRJV1STHtOpkIUTZTyoGvwFRRZqVGP$paNf6bnhF2FdCw9voHaFFZ1RRTHmLDTYhutPmhtRlZ4gVlGgcdD6$njULV2RccHc1QfzNGS#CDjNCQ9EqLuqn8syNp#ZXCoFrSNZFHuzgPkplSpuQrV0usc$N$P5u7Adl3#znL5GpevHd11E#FnhMyFkZuIv$bdZtogfcHeRFNjNqUHNOhliZ$lqHJ9fHeMQqvXcTCQF2pEYdPdGpCvhvp3XGTOlFEFaFPXp1Cp91hSsC2ZMZEEMCADvR9Ff7pwk6FACTCBrNBSoCqkswhg9uJqwSqHfznRg3g6pbSvvZgcyiPL#n$oTXJsAky#pND#RPaoxLzks9k#TurxaLNKM$VT4tYtT3zAllEVuWzyjDwDU5g#LRhEnt0FSAe2uB$MIlNDMhiUcLnxsw9VJAH0znDEA#rBs2k594lnQyDZ7BVQojJRyAxfUNqAyX7uky8tM$2jMl3VSJzwVeb#Nvtf3z2XFwYMxYdBJZlwcChu#uOol7GHyn3HrX#wuGkBkZl1AbTEzUExLxbGczEkjUGCJgAdrwzKSig7g9JWVogeBe9Owp$tQjokQZI5oLVDThPwuzlOQwDJZQ2Eu$yQGeHwVu2aNFOcIsgkc#0KlifD6QT1BJs$ckIHxhzdTg2whO9PrQezEXtAaYgLFM3XnTMs0Lvff8lBw22RsA4g#lf5wu0e2qvUTFV5NYkgZfgaGDFx#0oqxksbOfLz4Q$g5yZU$itkpiAkGJkEB$jJQeQtTWpRsf3n3v3cHspd74yw5cEoUxEFofhXDqYZKvhazjwhIZUxopjNl$4Up9MjVErNnk#OwViSGdla5tu8pjYIFO#QElNVUkwhCBpaXjV3BLnavx$nCllOh$tbMaE#szdMh75RJpgwWDxmVfsdHjkZPTcwvDr#wAMlKjPgjQ$TiluYTKhIZCiKmm$#q4U#ZB6dqXupy$heSU#v7u7K3zjoIefgRmcczFDInPtP4wqT5qJ7NLrDUtUX0DbZkojymMkmQlWTbbyJT$uhz7Q2x#ve$FJ9WZcJYl8fxK2QjnhKDqCkTqfph9$O2rnyx5dfjjTl1$g3hXogdP5KpnQld4uEewg4vNfYlJbUdAT6MwSZigyORYywr4Hz9Hycs0AwEev0p7VAWNozxK1sy3AXUz1j2fD53zAw23wGoVtFYqn5mBE85jplMyDwbEnImJtviIAiKHyx6cAzELDQgKrvsvlb49cSFNOb9bmlrYgMwslaF#zoh54wMwIl#zhMsLr8jEe1FbaofUoJB#fCBJB3b7PSPpgfiZdz11njMV#FbQpHRNhuZmTHo6Ba4ap17rfrKpJJprnU#ab3W#7$MRhYH$QmL#PT9F5ewbBbJbolTq4RyFv#vcjHxk58qiM4PP1P#XUcoXNTWusY9Q5JqhUdrqHdGnFKjVshCAXXVCAkmPkIOqr3e#cXLjMdXnjBDrGw0eUaPqM7HQRfl8rEYYmcw5Gx6ordGMtK6lqIzMI#jqQwArrDeQA0#S71WRM1BO76mGx1qS4LmOt1ZQ9zGpjC4#C$2adMiV7dYByYCls3U4XeNcsujoJuoiZQx8lJ3oQ$JxtF4PPR6yZ8fOoz2b6GDp7mwy5#iMRffnlRqjOxOzsfvlhxH$odWpz$LWTkpiSDrmpzpFCxw8tPXdvpNAwvGPYStCR1duDBGuV5xikTAbcTrBDsQU6#kJEIfsKURziV6nX$86qSfWjz2csBBOghnhhGx1Fi61rb1hPkp7pANsHZixy#F0jd2FB3lSDz8lgn6D23QrssTr2ewZZVQViWPPyxD6qFYi1qCpW$UL5PUrYkOKTiYR5dpPlYMwid1y#Ch8uB8RmjD33IDNPxqTUIwZVI0l#576gS6beSUojXICgHFBUwPWRd1LUAcrmIufcn3#tBuYqALiSYGxS6KeesoXlI3lmr3ByEHGsy9vTIeBtopyCczRKMRejB0LkgoeML5LT5kiC7PmqRr5BnIjAVgvkBIuJV49nHSKZosUaryKMXrQcj#gxC$5hzGvCx#NRTUvhdXzdGVoBx0pwxnS$7kTZVdZx7hPuPAwsGVaFsYtpEvMqZvxg7rSziqb$R8NsBspFoYv9FjN#yBmCJaDyfVPaqecv1nhZmbFoZa$$rDxIScyd0dXkoEj2e8vZvIydlDkGSESRqi#ApYgD5ZQeBJINbiweE0qUttafD8hIcyhNP1R4WuNdJtSWVsG#tyxL32ci9UswUhXZlC9hMMxt8f2zhSgX6TT07kqzI7ayw7vAVytHdz8eTLncpPhozhVnWIhhpqTSfJzod37VWshs68j3CpLEO6tZRNEsXZWzGKf$5kWdlspmeyF7miv39qR1NuIIFX2yADWh3Ry3C#$cYT$5Tm7SZ$tokn2xb72MLtPhfAHO9xIbo9o8dINu238kS5p6BqLjJy8gsmO7yiYxd0qTxX8Tm#k0JOwD9jZ#MfYHEaZJTOwiq#PBDjp$05pdfOLZeyvPGMUNRqCnsU7dWyzWUn9OPpXy69O6yBlmqBFy87X5P0VWqy9$pBSYGHXORMHVQ7l0sEtmvjGqJzIQ9ycEaOWxIiZC#tHx2st7ucCZJI8D8VzLQGgCWdHUHaHitVOsunAPG$W7Kv$qf$T$RcBpg00s68#Il40O0DSkXDq9#XZN7mqXQWplldTVApYAiLTaDS5jPA3r1MwAx2EU3$hYFS5mOS1EmpOOLXDT#3TaPV80ONRhhZG6TGUCV7lZdM0xe0UFQ3Tt0svcdigFbxnSSW$3Zc2JsMsy5OL05juRvBSouS78cSWwWNt0VV6MX8vf3YYECp#QQWx7LhmaR2FHA##YWUXpis3aTEVsSORaGKMxo4MSrlWudUqsyBk1xiVx9DW2puPzidGXoe#d3d0t0QsvehToEqK7u6r705z2lIP$mVu5Uq0";

		PARSING_TABLES = new ParsingTables(tableString);
	}

	/**
	 * Every instance reuses the static tables, so construction does no table decoding.
	 */
	public PlugMakerParser() {
		super(PARSING_TABLES);
	}

	/**
	 * actionId picks the grammar rule being reduced, and tos is the stack index just below that
	 * rule's symbols, so _symbols[tos + k] is the k-th symbol on the rule's right-hand side.
	 * Separator tokens such as operators, braces or commas sit at the positions a case skips. Each
	 * case returns the Symbol that replaces those children on the stack. An actionId with no case
	 * falls through to the exception at the end.
	 */
	@Override
	protected Symbol invokeReduceAction(final int actionId, final int tos) {
		switch (actionId) {
			
			// An empty or ignored production. It yields a Symbol whose value is null.
			case 0:
			{  return new Symbol(null); }
			
			case 1:
			{
				// This is a pass-through rule: it returns the child Symbol object itself, not a
				// new wrapper, so the child's value moves up unchanged. Cases 2 to 4 do the same.
				final Symbol RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 2:
			{
				final Symbol RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 3:
			{
				final Symbol RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 4:
			{
				final Symbol RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 5:
			{
				final Symbol RESULT;
			// displayDetected is called only for its side effect. Cases 5 to 8 report "v2", and
			// cases 65 and 66 report "v1". Cases 5 and 7 then return a null-valued Symbol, while 6
			// and 8 pass the first child through.
			displayDetected("v2");
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 6:
			{
				final Symbol RESULT;
			displayDetected("v2");
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 7:
			{
				final Symbol RESULT;
			displayDetected("v2");
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 8:
			{
				final Symbol RESULT;
			displayDetected("v2");
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 9:
			{
				final Symbol RESULT;
				((ArrayList) _symbols[tos + 1].value).add(_symbols[tos + 2]);
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 10:
			{
				final Symbol RESULT;
				ArrayList seq = new ArrayList();
				seq.add(_symbols[tos + 1]);
				RESULT = new Symbol(seq);
				return RESULT;
			}

			case 11:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 12:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 13:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 14:
			{
				final Symbol RESULT;
				// The name at position 2 and the Condition at position 4 are passed to
				// addCondition; position 3 is not read. The "set" value is only a marker; none of
				// the cases shown read it. Case 101 does the same.
				addCondition((String) _symbols[tos + 2].value, (Condition) _symbols[tos + 4].value);
				RESULT = new Symbol("set");
				return RESULT;
			}

			case 15:
			{
				final Symbol RESULT;
				// Cases 15 to 17 wrap the inner condition at position 2 in a Parenthesis node.
				// Case 18 returns the inner condition unwrapped.
				Condition cond = (Condition)_symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(cond));
				return RESULT;
			}

			case 16:
			{
				final Symbol RESULT;
				Condition cond = (Condition)_symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(cond));
				return RESULT;
			}

			case 17:
			{
				final Symbol RESULT;
				Condition cond = (Condition)_symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(cond));
				return RESULT;
			}

			case 18:
			{
				final Symbol RESULT;
				Condition cond = (Condition)_symbols[tos + 2].value;
				RESULT = new Symbol(cond);
				return RESULT;
			}

			case 19:
			{
				final Symbol RESULT;
	
				// The operands sit at positions 1 and 3, and the operator token between them is
				// not read. Cases 19 and 20 both build Or, and cases 21 and 22 both build And.
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
	
				RESULT = new Symbol(new Condition.Or(op1,op2));
				return RESULT;
			}

			case 20:
			{
				final Symbol RESULT;
	
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
	
				RESULT = new Symbol(new Condition.Or(op1,op2));
				return RESULT;
			}

			case 21:
			{
				final Symbol RESULT;
	
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
	
				RESULT = new Symbol(new Condition.And(op1,op2));
				return RESULT;
			}

			case 22:
			{
				final Symbol RESULT;
	
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
	
				RESULT = new Symbol(new Condition.And(op1,op2));
				return RESULT;
			}

			case 23:
			{
				final Symbol RESULT;
	
				// A condition given by name is looked up through getCondition when this rule
				// reduces. The lookup therefore follows input order, coming after any addCondition
				// call from an earlier reduction.
				String varName = (String)_symbols[tos + 1].value;
				RESULT = new Symbol(getCondition(varName));
				return RESULT;
			}

			case 24:
			{
				final Symbol RESULT;

				String varName = (String)_symbols[tos + 2].value;
				// Case 24 negates a condition named at position 2. Case 25 negates an
				// already-parsed condition, and case 26 returns the inner condition at position 2
				// unchanged.
				RESULT = new Symbol(new Condition.Not(getCondition(varName)));
				return RESULT;
			}

			case 25:
			{
				final Symbol RESULT;
				Condition condition = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Not(condition));
				return RESULT;
			}

			case 26:
			{
				final Symbol RESULT;
				Condition condition = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(condition);
				return RESULT;
			}

			case 27:
			{
				final Symbol RESULT;
				List list = (List)_symbols[tos + 1].value;
				Instrument instr = (Instrument)_symbols[tos + 2].value;
				// When the list value is null, the instrument is not added and the result carries
				// null again. Otherwise the list held by the first symbol is extended in place.
				if (list != null) {
					list.add(instr);
				}
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 28:
			{
				final Symbol RESULT;
				Instrument instr = (Instrument)_symbols[tos + 1].value;
				// Starts a new list that holds a single instrument.
				List list = new ArrayList();
				if (list != null) {
					list.add(instr);
				}
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 29:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				Condition cond = (Condition)_symbols[tos + 2].value;
				List list = (List)_symbols[tos + 4].value;
				// Every element of the list at position 4 is cast to Instrument.RulesBlock, and
				// the shared condition from position 2 is inserted into it. The blocks are changed
				// in place, and the rule itself yields a null-valued Symbol.
				for (Iterator it = list.iterator(); it.hasNext(); ) {
					Instrument.RulesBlock block = (Instrument.RulesBlock)it.next();
					block.insertCondition(cond);
				}
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 30:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String name = (String)_symbols[tos + 2].value;
				// Builds a class rules block from the name at position 2 and the lists at
				// positions 3 and 5. The block is registered under that name before the result
				// Symbol is made, and the result passes along the first symbol rt through
				// createSymbol.
				Instrument.RulesBlock block = Instrument.RulesBlock.createClass(name,(List)_symbols[tos + 3].value,(List)_symbols[tos + 5].value);
				addInstrumentationRule(name,block);
				RESULT = createSymbol(block,rt);
				return RESULT;
			}

			case 31:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String name = (String)_symbols[tos + 2].value;
				// The instanceof variant stores its block as a template rather than as an
				// instrumentation rule. defineTemplateIfNeeded runs before addTemplate, so the
				// name is prepared before the block is added under it.
				Instrument.RulesBlock block = Instrument.RulesBlock.createInstanceOf(name,(List)_symbols[tos + 3].value,(List)_symbols[tos + 5].value);
				defineTemplateIfNeeded(name);
				addTemplate(name,block);
				RESULT = createSymbol(block,rt);
				return RESULT;
			}

			case 32:
			{
				final Symbol RESULT;
				List list = (List) _symbols[tos + 1].value;
				// Extends the list from position 1 in place with the instrument at position 2.
				// Case 33 creates the first one-element list.
				list.add((Instrument) _symbols[tos + 2].value);
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 33:
			{
				final Symbol RESULT;
				Instrument rb = (Instrument)_symbols[tos + 1].value;
				List lb = new ArrayList();
				lb.add(rb);
				RESULT = new Symbol(lb);
				return RESULT;
			}

			case 34:
			{
				final Symbol RESULT;
				// Yields null, so any rule that reads this symbol's value sees null rather than an
				// empty list.
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 35:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
						
				Condition cond = (Condition)_symbols[tos + 2].value;
				List instr = (List)_symbols[tos + 4].value;
                                        
				// Builds an IfBlock from the condition at position 2 and the instruction list at
				// position 4. The keyword token at position 1 is handed to createSymbol.
				RESULT = createSymbol(new Instrument.IfBlock(cond,instr),rt);
				return RESULT;
			}

			case 36:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
			
				MethodSig method = (MethodSig) _symbols[tos + 2].value;
				String code = (String) _symbols[tos + 3].value;
						
				// Cases 36 to 39 pass null in the first slot, which cases 80 to 83 fill with a
				// variable name. The method signature comes from position 2 and the code from
				// position 3.
				RESULT = createSymbol(new Instrument.Before(null, method, code),rt);
				return RESULT;
			}

			case 37:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
	
				MethodSig method = (MethodSig) _symbols[tos + 2].value;
				String code = (String) _symbols[tos + 3].value;
                                        
				RESULT = createSymbol(new Instrument.After(null, method, code),rt);
				return RESULT;
			}

			case 38:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
	
				MethodSig method = (MethodSig) _symbols[tos + 2].value;
				String code = (String) _symbols[tos + 3].value;
                                        
				RESULT = createSymbol(new Instrument.OnThrow(null, method, code),rt);
				return RESULT;
			}

			case 39:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
	
				MethodSig method = (MethodSig) _symbols[tos + 2].value;
				String code = (String) _symbols[tos + 3].value;

				RESULT = createSymbol(new Instrument.Finally(null, method, code),rt);
				return RESULT;
			}

			case 40:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String code = (String) _symbols[tos + 2].value;

				// Finalize takes no method signature, only code from position 2, and its variable
				// slot is null.
				RESULT = createSymbol(new Instrument.Finalize(null,code),rt);
				return RESULT;
			}

			case 41:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				Integer mods = (Integer)_symbols[tos + 2].value;
				String type = (String)_symbols[tos + 3].value;
				String name = (String)_symbols[tos + 4].value;
						
				// mods is the Integer built by cases 119 to 124, followed by the type and name.
				// Case 42 builds a Property from the same positions.
				RESULT = createSymbol(new Instrument.Field(null,mods,type,name),rt);
				return RESULT;
			}

			case 42:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				Integer mods = (Integer)_symbols[tos + 2].value;
				String type = (String)_symbols[tos + 3].value;
				String name = (String)_symbols[tos + 4].value;
						
				RESULT = createSymbol(new Instrument.Property(null,mods,type,name),rt);
				return RESULT;
			}

			case 43:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				Integer mods = (Integer)_symbols[tos + 2].value;
				String returnType = (String)_symbols[tos + 3].value;
				MethodSig methodSig = (MethodSig)_symbols[tos + 4].value;
				String body = (String)_symbols[tos + 5].value;
     
				// A method to add, made of modifiers, return type, signature and body at positions
				// 2 to 5, with no variable name.
				RESULT = createSymbol(new Instrument.Method(null,mods,returnType,methodSig,body),rt);
				return RESULT;
			}

			case 44:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
	
				MethodSig method = (MethodSig)_symbols[tos + 2].value;
				String code = (String) _symbols[tos + 3].value;
                                        
				// Wraps the method from position 2 with the code from position 3; the variable
				// slot is null.
				RESULT = createSymbol(new Instrument.WrapMethod(null, method, code),rt);
				return RESULT;
			}

			case 45:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String template = (String)_symbols[tos + 2].value;
				List result = (List)_symbols[tos + 4].value;

				// This form has no alias map, so null is passed for it. Case 46 passes the map
				// from position 4 and reads the instruction list from position 7.
				RESULT = createSymbol(new Instrument.FilterMethodBlock(template,result,null),rt);
				return RESULT;
			}

			case 46:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String template = (String)_symbols[tos + 2].value;
				Map aliases = (Map)_symbols[tos + 4].value;
				List result = (List)_symbols[tos + 7].value;

				// aliases is the map built by cases 150 to 152. A key given more than once there
				// holds an ArrayList of strings rather than a single string.
				RESULT = createSymbol(new Instrument.FilterMethodBlock(template,result,aliases),rt);
				return RESULT;
			}

			case 47:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				// Yields the list at position 2 under a new Symbol. Case 48 yields null for the
				// empty form.
				List list = (List) _symbols[tos + 2].value;
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 48:
			{
				final Symbol RESULT;
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 49:
			{
				final Symbol RESULT;
				List list = (List)_symbols[tos + 1].value;
				Instrument instr = (Instrument)_symbols[tos + 2].value;
				// Appends in place to the list from position 1; case 50 starts a new list. Unlike
				// case 27, there is no null check here.
				list.add(instr);
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 50:
			{
				final Symbol RESULT;
				Instrument instr = (Instrument)_symbols[tos + 1].value;
				List list = new ArrayList();
				list.add(instr);
				RESULT = new Symbol(list);
				return RESULT;
			}

			case 51:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String code = (String)_symbols[tos + 2].value;
				// Cases 51 to 54 take only the code from position 2. Both the variable and the
				// method slots are null, unlike cases 36 to 39, which also carry a method.
				RESULT = createSymbol(new Instrument.Before(null,null,code),rt);
				return RESULT;
			}

			case 52:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String code = (String)_symbols[tos + 2].value;
				RESULT = createSymbol(new Instrument.After(null,null,code),rt);
				return RESULT;
			}

			case 53:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String code = (String)_symbols[tos + 2].value;
				RESULT = createSymbol(new Instrument.OnThrow(null,null,code),rt);
				return RESULT;
			}

			case 54:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
				String code = (String)_symbols[tos + 2].value;
				RESULT = createSymbol(new Instrument.Finally(null,null,code),rt);
				return RESULT;
			}

			case 55:
			{
				final Symbol RESULT;
				// Cases 55 to 57 wrap in Parenthesis. Cases 58 to 64 repeat the Or, And,
				// named-lookup and Not patterns of cases 19 to 25 for a second set of rules.
				Condition term = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(term));
				return RESULT;
			}

			case 56:
			{
				final Symbol RESULT;
				Condition term = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(term));
				return RESULT;
			}

			case 57:
			{
				final Symbol RESULT;
				Condition term = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Parenthesis(term));
				return RESULT;
			}

			case 58:
			{
				final Symbol RESULT;
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
				RESULT = new Symbol(new Condition.Or(op1,op2));
				return RESULT;
			}

			case 59:
			{
				final Symbol RESULT;
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
				RESULT = new Symbol(new Condition.Or(op1,op2));
				return RESULT;
			}

			case 60:
			{
				final Symbol RESULT;
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
				RESULT = new Symbol(new Condition.And(op1,op2));
				return RESULT;
			}

			case 61:
			{
				final Symbol RESULT;
				Condition op1 = (Condition)_symbols[tos + 1].value;
				Condition op2 = (Condition)_symbols[tos + 3].value;
				RESULT = new Symbol(new Condition.And(op1,op2));
				return RESULT;
			}

			case 62:
			{
				final Symbol RESULT;
	
				String varName = (String)_symbols[tos + 1].value;
				RESULT = new Symbol(getCondition(varName));
				return RESULT;
			}

			case 63:
			{
				final Symbol RESULT;

				String varName = (String)_symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Not(getCondition(varName)));
				return RESULT;
			}

			case 64:
			{
				final Symbol RESULT;

				Condition condition = (Condition) _symbols[tos + 2].value;
				RESULT = new Symbol(new Condition.Not(condition));
				return RESULT;
			}

			case 65:
			{
				final Symbol RESULT;
	
			// Reports "v1" in the same way that cases 5 to 8 report "v2".
			displayDetected("v1");
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 66:
			{
				final Symbol RESULT;
			displayDetected("v1");
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 67:
			{
				final Symbol RESULT;
				((ArrayList)_symbols[tos + 1].value).add(_symbols[tos + 2]);
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 68:
			{
				final Symbol RESULT;
				ArrayList seq = new ArrayList();
				seq.add(_symbols[tos + 1]);
				RESULT = new Symbol(seq);
				return RESULT;
			}

			case 69:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 70:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 71:
			{
				final Symbol RESULT;
			// Registers the instrument from position 1 and returns the marker string "if" instead
			// of the instrument, so the parent rule does not get the object.
			addInstrumentationRule((Instrument) _symbols[tos + 1].value);
				RESULT = new Symbol("if");
				return RESULT;
			}

			case 72:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 73:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 74:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 75:
			{
				final Symbol RESULT;
				// Registers the instrument and returns a marker string, as case 71 does.
				addInstrumentationRule((Instrument) _symbols[tos + 1].value);
				RESULT = new Symbol("instrument");
				return RESULT;
			}

			case 76:
			{
				final Symbol RESULT;
				String var = (String) _symbols[tos + 2].value;
				// Defines the template name from position 2 when this rule reduces, which comes
				// before any later rule that adds a body under that name.
				defineTemplate(var);
				RESULT = new Symbol("template begin");
				return RESULT;
			}

			case 77:
			{
				final Symbol RESULT;
				String name = (String) _symbols[tos + 2].value;
				Instrument instr = (Instrument) _symbols[tos + 3].value;
				// setTemplateName runs before addTemplate, so the instrument already carries its
				// name when it is stored. Case 78 is identical.
				instr.setTemplateName(name);
				addTemplate(name,instr);
				RESULT = new Symbol("template");
				return RESULT;
			}

			case 78:
			{
				final Symbol RESULT;
				String name = (String) _symbols[tos + 2].value;
				Instrument instr = (Instrument) _symbols[tos + 3].value;
				instr.setTemplateName(name);
				addTemplate(name,instr);
				RESULT = new Symbol("template");
				return RESULT;
			}

			case 79:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
			
				String var = (String)_symbols[tos + 2].value;
				Instrument instr = (Instrument)_symbols[tos + 3].value;

				// Resolves the named condition at position 2 through getCondition and guards the
				// instrument at position 3 with it.
				RESULT = createSymbol(new Instrument.If(getCondition(var),instr),rt);
				return RESULT;
			}

			case 80:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String) _symbols[tos + 2].value;
				MethodSig method = (MethodSig) _symbols[tos + 3].value;
				// The code is at position 5 and position 4 is skipped. The variable name from
				// position 2 fills the slot that cases 36 to 39 leave null. Cases 81 to 83 use the
				// same layout.
				String code = (String) _symbols[tos + 5].value;
                                        
				RESULT = createSymbol(new Instrument.Before(var, method, code),rt);
				return RESULT;
			}

			case 81:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String) _symbols[tos + 2].value;
				MethodSig method = (MethodSig) _symbols[tos + 3].value;
				String code = (String) _symbols[tos + 5].value;

				RESULT = createSymbol(new Instrument.After(var, method, code),rt);
				return RESULT;
			}

			case 82:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String) _symbols[tos + 2].value;
				MethodSig method = (MethodSig) _symbols[tos + 3].value;
				String code = (String) _symbols[tos + 5].value;
                                        
                                        
				RESULT = createSymbol(new Instrument.OnThrow(var, method, code),rt);
				return RESULT;
			}

			case 83:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String) _symbols[tos + 2].value;
				MethodSig method = (MethodSig) _symbols[tos + 3].value;
				String code = (String) _symbols[tos + 5].value;

				RESULT = createSymbol(new Instrument.Finally(var, method, code),rt);
				return RESULT;
			}

			case 84:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String)_symbols[tos + 2].value;
				// Finalize with a variable reads the code from position 4, one place earlier than
				// cases 80 to 83, because there is no method signature.
				String code = (String) _symbols[tos + 4].value;

				RESULT = createSymbol(new Instrument.Finalize(var,code),rt);
				return RESULT;
			}

			case 85:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
						
				String var = (String)_symbols[tos + 2].value;
				String interfaceName = (String)_symbols[tos + 4].value;

				// The interface name is passed first and the variable second, which is the reverse
				// of the order they are read from the stack.
				RESULT = createSymbol(new Instrument.Implement(interfaceName,var),rt);
				return RESULT;
			}

			case 86:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
						
				String var = (String)_symbols[tos + 2].value;
				Integer mods = (Integer)_symbols[tos + 4].value;
				String type = (String)_symbols[tos + 5].value;
				String fieldName = (String)_symbols[tos + 6].value;

				// Modifiers are at position 4 here, after the variable and one skipped token. Case
				// 87 builds a Property from the same layout.
				RESULT = createSymbol(new Instrument.Field(var,mods,type,fieldName),rt);
				return RESULT;
			}

			case 87:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
						
				String var = (String)_symbols[tos + 2].value;
				Integer mods = (Integer)_symbols[tos + 4].value;
				String type = (String)_symbols[tos + 5].value;
				String fieldName = (String)_symbols[tos + 6].value;

				RESULT = createSymbol(new Instrument.Property(var,mods,type,fieldName),rt);
				return RESULT;
			}

			case 88:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];
						
				String var = (String)_symbols[tos + 2].value;
				// Modifiers are at position 3 here, not 4 as in cases 86 and 87, so every later
				// position is one lower.
				Integer mods = (Integer)_symbols[tos + 3].value;
				String returnType = (String)_symbols[tos + 4].value;
				MethodSig methodSig = (MethodSig)_symbols[tos + 5].value;
				String body = (String)_symbols[tos + 6].value;
     
				RESULT = createSymbol(new Instrument.Method(var,mods,returnType,methodSig,body),rt);
				return RESULT;
			}

			case 89:
			{
				final Symbol RESULT;
				Symbol rt = _symbols[tos + 1];

				String var = (String)_symbols[tos + 2].value;
				MethodSig method = (MethodSig)_symbols[tos + 3].value;
				// The code is at position 4, right after the signature, with no skipped token
				// between them.
				String code = (String) _symbols[tos + 4].value;
                                        
				RESULT = createSymbol(new Instrument.WrapMethod(var, method, code),rt);
				return RESULT;
			}

			case 90:
			{
				final Symbol RESULT;
				// Cases 90 to 92 return only marker strings, and none of their children are read.
				RESULT = new Symbol("map");
				return RESULT;
			}

			case 91:
			{
				final Symbol RESULT;
				RESULT = new Symbol("apply");
				return RESULT;
			}

			case 92:
			{
				final Symbol RESULT;
				RESULT = new Symbol("apply");
				return RESULT;
			}

			case 93:
			{
				final Symbol RESULT;
				((ArrayList)_symbols[tos + 1].value).add(_symbols[tos + 2]);
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 94:
			{
				final Symbol RESULT;
				ArrayList seq = new ArrayList();
				seq.add(_symbols[tos + 1]);
				RESULT = new Symbol(seq);
				return RESULT;
			}

			case 95:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 96:
			{
				final Symbol RESULT;
				RESULT = _symbols[tos + 1];
				return RESULT;
			}

			case 97:
			{
				final Symbol RESULT;
			// The alias name is at position 2 and its code at position 5; positions 3 and 4 are
			// not read.
			addCodeAlias((String) _symbols[tos + 2].value,(String) _symbols[tos + 5].value);
				RESULT = new Symbol("alias for code");
				return RESULT;
			}

			case 98:
			{
				final Symbol RESULT;
				// Cases 98 and 99 both record a class alias from positions 2 and 5.
				addClassAlias((String)_symbols[tos + 2].value,(String)_symbols[tos + 5].value);
				RESULT = new Symbol("alias for class");
				return RESULT;
			}

			case 99:
			{
				final Symbol RESULT;
			addClassAlias((String)_symbols[tos + 2].value,(String)_symbols[tos + 5].value);
				RESULT = new Symbol("alias for class");
				return RESULT;
			}

			case 100:
			{
				final Symbol RESULT;
			// Stores a method alias that maps to a full MethodSig, which case 110 later resolves
			// by name.
			addMethodAlias((String)_symbols[tos + 2].value, (MethodSig)_symbols[tos + 5].value);
				RESULT = new Symbol("alias for method");
				return RESULT;
			}

			case 101:
			{
				final Symbol RESULT;
				addCondition((String) _symbols[tos + 2].value, (Condition) _symbols[tos + 4].value);
				RESULT = new Symbol("set");
				return RESULT;
			}

			case 102:
			{
				final Symbol RESULT;
				// negationOp is the Boolean from case 104 or 105, and booleanValue unboxes it for
				// the Condition.Class constructor. The class name is at position 4.
				Boolean negationOp = (Boolean)_symbols[tos + 1].value;
				String className = (String)_symbols[tos + 4].value;
				RESULT = new Symbol(new Condition.Class(className,negationOp.booleanValue()));
				return RESULT;
			}

			case 103:
			{
				final Symbol RESULT;
				Boolean negationOp = (Boolean)_symbols[tos + 1].value;
				String className = (String)_symbols[tos + 4].value;
				MethodSig method = (MethodSig)_symbols[tos + 5].value;
				// Like case 102, but the MethodSig at position 5 narrows the check to a method of
				// that class.
				RESULT = new Symbol(new Condition.Method(className,method,negationOp.booleanValue()));
				return RESULT;
			}

			case 104:
			{
				final Symbol RESULT;
				// Cases 104 and 105 produce the flag that cases 102 and 103 read, as Boolean.TRUE
				// and Boolean.FALSE respectively.
				RESULT = new Symbol(Boolean.TRUE);
				return RESULT;
			}

			case 105:
			{
				final Symbol RESULT;
				RESULT = new Symbol(Boolean.FALSE);
				return RESULT;
			}

			case 106:
			{
				final Symbol RESULT;
				String className = (String)_symbols[tos + 1].value;
				// Case 106 passes the name through resolveClass, and case 107 through
				// resolveClassAlias, so both yield a string for the class.
				RESULT = new Symbol(resolveClass(className));
				return RESULT;
			}

			case 107:
			{
				final Symbol RESULT;
				String className = (String)_symbols[tos + 1].value;
				RESULT = new Symbol(resolveClassAlias(className));
				return RESULT;
			}

			case 108:
			{
				final Symbol RESULT;
				String methodName = (String) _symbols[tos + 1].value;
				List params = (List) _symbols[tos + 3].value;
				// params is the list built by cases 113 to 116. It may be null when case 113
				// produced the empty form.
				RESULT = new Symbol(new MethodSig(methodName,params));
				return RESULT;
			}

			case 109:
			{
				final Symbol RESULT;
				String methodName = (String) _symbols[tos + 1].value;
				// A signature built from the name alone, without a parameter list.
				RESULT = new Symbol(new MethodSig(methodName));
				return RESULT;
			}

			case 110:
			{
				final Symbol RESULT;
				String methodName = (String) _symbols[tos + 1].value;
				// Resolves a method alias recorded earlier by case 100 into its MethodSig.
				RESULT = new Symbol(resolveMethodAlias(methodName));
				return RESULT;
			}

			case 111:
			{
				final Symbol RESULT;
				String methodName = (String) _symbols[tos + 1].value;
				List params = (List) _symbols[tos + 3].value;
				RESULT = new Symbol(new MethodSig(methodName,params));
				return RESULT;
			}

			case 112:
			{
				final Symbol RESULT;
				String methodName = (String) _symbols[tos + 1].value;
				RESULT = new Symbol(new MethodSig(methodName));
				return RESULT;
			}

			case 113:
			{
				final Symbol RESULT;
				// An empty parameter list yields null rather than an empty list.
				RESULT = new Symbol(null);
				return RESULT;
			}

			case 114:
			{
				final Symbol RESULT;
				List args = (List) _symbols[tos + 1].value;
				RESULT = new Symbol(args);
				return RESULT;
			}

			case 115:
			{
				final Symbol RESULT;
				List args = (List) _symbols[tos + 1].value;
				// Appends the string at position 3 to the list in place; the comma at position 2
				// is skipped. For "a, b, c", case 116 gives [a] and two reductions of case 115
				// give [a, b, c].
				args.add((String) _symbols[tos + 3].value);
				RESULT = new Symbol(args);
				return RESULT;
			}

			case 116:
			{
				final Symbol RESULT;
				String singleArg = (String) _symbols[tos + 1].value;
				List args = new ArrayList();
				args.add(singleArg);
				RESULT = new Symbol(args);
				return RESULT;
			}

			case 117:
			{
				final Symbol RESULT;
		 		// The void return type becomes the plain string "void". Case 118 passes any other
		 		// type string through.
		 		RESULT = new Symbol("void");
				return RESULT;
			}

			case 118:
			{
				final Symbol RESULT;
		 		String type = (String)_symbols[tos + 1].value;
                		RESULT = new Symbol(type);
				return RESULT;
			}

			case 119:
			{
				final Symbol RESULT;
		
				Integer modifiers = (Integer)_symbols[tos + 1].value;
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 120:
			{
				final Symbol RESULT;
				Integer modifiers = (Integer)_symbols[tos + 1].value;
				// TRANSIENT is ORed into the access bits. For example, PRIVATE (2) | TRANSIENT
				// (128) gives 130. Case 121 reads the access modifier from position 2 instead, so
				// transient may come before or after the access keyword.
				modifiers = new Integer(modifiers.intValue() | java.lang.reflect.Modifier.TRANSIENT);
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 121:
			{
				final Symbol RESULT;
				Integer modifiers = (Integer)_symbols[tos + 2].value;
				modifiers = new Integer(modifiers.intValue() | java.lang.reflect.Modifier.TRANSIENT);
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 122:
			{
				final Symbol RESULT;
			        // Cases 122 to 124 each start a modifier set with a single
			        // java.lang.reflect.Modifier access bit: PUBLIC is 1, PROTECTED is 4 and
			        // PRIVATE is 2.
			        Integer modifiers = new Integer(java.lang.reflect.Modifier.PUBLIC);
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 123:
			{
				final Symbol RESULT;
			        Integer modifiers = new Integer(java.lang.reflect.Modifier.PROTECTED);
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 124:
			{
				final Symbol RESULT;
			        Integer modifiers = new Integer(java.lang.reflect.Modifier.PRIVATE);
				RESULT = new Symbol(modifiers);
				return RESULT;
			}

			case 125:
			{
				final Symbol RESULT;
				// Copies the string value into a new Symbol.
				String var = (String) _symbols[tos + 1].value;
				RESULT = new Symbol(var);
				return RESULT;
			}

			case 126:
			{
				final Symbol RESULT;
				// Cases 126 to 147 copy the single child's value into a new Symbol rather than
				// returning the child object, as the pass-through cases do.
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 127:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 128:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 129:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 130:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 131:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 132:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 133:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 134:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 135:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 136:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 137:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 138:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 139:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 140:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 141:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 142:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 143:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 144:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 145:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 146:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 147:
			{
				final Symbol RESULT;
				Symbol s = _symbols[tos + 1];
				RESULT = new Symbol(s.value);
				return RESULT;
			}

			case 148:
			{
				final Symbol RESULT;
				// Inline code passes through as-is. Case 149 instead resolves an alias recorded by
				// case 97.
				String code = (String)_symbols[tos + 1].value;
				RESULT = new Symbol(code);
				return RESULT;
			}

			case 149:
			{
				final Symbol RESULT;
				String alias = (String)_symbols[tos + 1].value;
				RESULT = new Symbol(resolveCodeAlias(alias));
				return RESULT;
			}

			case 150:
			{
				final Symbol RESULT;
				// Merges two alias maps; theMap comes from the left-hand recursion and otherMap
				// from the new entry.
				Map theMap = (Map)_symbols[tos + 1].value;
				Map otherMap = (Map)_symbols[tos + 3].value;
	
				Map result = theMap;
	
				// Case 152 produces an immutable Collections.singletonMap, on which put would
				// throw UnsupportedOperationException, so it is copied into a HashMap first. A map
				// that is already a HashMap from an earlier merge is extended in place.
				if (!(result instanceof HashMap)) result = new HashMap(theMap);
				for (Iterator it = otherMap.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry entry = (Map.Entry)it.next();
					Object mapKey = entry.getKey();
					Object mapValue = entry.getValue();
					// put returns the value it replaced, so a non-null result means the key was
					// already present. For example, merging {a=x} with {a=y} returns x, and the
					// list [x, y] is then stored under a.
					Object oldValue = result.put(mapKey,mapValue);
					if (oldValue != null) {
						// duplicate key - we need to turn this key
						// into a list, so if found multiple times,
						// we can aggregate in the list
	
						// A list from an earlier merge is extended, so a key given three times
						// yields [x, y, z]; the values themselves are strings.
						ArrayList lst = oldValue instanceof ArrayList ? (ArrayList) oldValue : new ArrayList();
						if (lst != oldValue) lst.add(oldValue);
						lst.add(mapValue);
						result.put(mapKey,lst);
					}
				}
				RESULT = new Symbol(result);
				return RESULT;
			}

			case 151:
			{
				final Symbol RESULT;
				Map theMap = (Map)_symbols[tos + 1].value;
				// A lone map passes through unchanged. It may still be the immutable singleton
				// from case 152.
				RESULT = new Symbol(theMap);
				return RESULT;
			}

			case 152:
			{
				final Symbol RESULT;
				String s1 = (String) _symbols[tos + 1].value;
				String s2 = (String) _symbols[tos + 3].value;
				// The key is at position 1 and the value at position 3, with the equals sign
				// between them skipped.
				RESULT = new Symbol(Collections.singletonMap(s1,s2));
				return RESULT;
			}
		}

		// Reached only when actionId has no case, which means the tables and this switch disagree
		// about the rule numbering.
		throw new IllegalArgumentException("unknown production #" + actionId);
	}
}
