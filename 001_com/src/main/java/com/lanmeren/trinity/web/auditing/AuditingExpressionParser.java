/*
 * Builds audit text from a template in two stages: makeUpParameters splices method parameters
 * (${pN...} or ${qN...}) and the result (${r...}) into the text, applying any SpEL path after the
 * placeholder to that value, then compute evaluates each #{...} block as SpEL against the
 * AuditingHelper bean. compute handles the first block itself and forks a new parser for the text
 * after it, so the blocks form a chain of fork/join tasks. All instances share one evaluation
 * context that resolves beans, created on first use.
 */
package com.lanmeren.trinity.web.auditing;

import com.lanmeren.trinity.SpringContextUtil;

import java.util.concurrent.RecursiveTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class AuditingExpressionParser extends RecursiveTask<String>
{
	private static final long serialVersionUID = 238497041034111383L;
	
	/**
	 * Matches, for example, "${p2.name}": p, a number, then anything up to the first closing
	 * brace.
	 */
	private static final Pattern paramsPattern = Pattern.compile("\\$\\{p\\d+((?!\\}).)*\\}", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the "pN" prefix together with its dot, if any, so it can be stripped from the path.
	 */
	private static final Pattern paramsSubPattern = Pattern.compile("p\\d+\\.?", Pattern.CASE_INSENSITIVE);
	
	private static final Pattern resultPattern = Pattern.compile("\\$\\{r((?!\\}).)*\\}", Pattern.CASE_INSENSITIVE);
	
	private static final Pattern quickParamsPattern = Pattern.compile("\\$\\{q\\d+((?!\\}).)*\\}", Pattern.CASE_INSENSITIVE);
	private static final Pattern quickParamsSubPattern = Pattern.compile("q\\d+\\.?", Pattern.CASE_INSENSITIVE);
	
	
	// Spliced values and block results carry stand-ins for these characters, so they are never parsed as expressions.
	private static final String SPECIALS = "{}'";
	/**
	 * Each character here pairs with the SPECIALS character at the same position, which is what
	 * replaceChars relies on in both directions.
	 */
	private static final String STAND_INS = "\uE07B\uE07D\uE027";
	
	private static final SpelExpressionParser spelParser = new SpelExpressionParser();
	private static volatile StandardEvaluationContext context = null;
	
	private final String expression;
	/**
	 * Set by evaluate; forked tasks leave it null, so compute falls back to their own expression.
	 */
	private String processingExpression = null;
	
	public AuditingExpressionParser(String expression)
	{
		this.expression = expression;
	}
	
	public String evaluate(Object[] parameters, Object result)
	{
		if (context == null)
		{
			this.initContext();
		}
		
		processingExpression = this.makeUpParameters(expression, parameters, result, false);
		
		// Turns the swapped characters back into braces and quotes only in the final text.
		return StringUtils.replaceChars(this.compute(), STAND_INS, SPECIALS);
	}
	
	public String evaluate(Object[] parameters)
	{
		if (context == null)
		{
			this.initContext();
		}
		
		try
		{
			// Only ${qN...} placeholders are filled here and the result keeps its swapped
			// characters, so ${p...}, ${r...} and blocks still holding them survive for a later
			// full evaluate.
			processingExpression = this.makeUpParameters(expression, parameters, null, true);
			
			return this.compute();
		}
		catch (RuntimeException e)
		{
			// The message is stored and parsed again by the final pass, so the values it quotes keep their stand-ins.
			throw new RuntimeException(StringUtils.replaceChars(e.getMessage(), SPECIALS, STAND_INS), e);
		}
	}
	
	/**
	 * Replaces the ${pN...} (or ${qN...}) placeholders with the 1-based method parameters and the ${r...} placeholder
	 * with the method result, evaluating any trailing SpEL path against the value.
	 */
	private String makeUpParameters(String input, Object[] parameters, Object methodResult, boolean isQuickEvaluate)
	{
		Object parameter = null;
		
		Matcher m = isQuickEvaluate ? quickParamsPattern.matcher(expression) : paramsPattern.matcher(expression);
		while (m.find())
		{
			String param = m.group();
			
			Matcher m1 = isQuickEvaluate ? quickParamsSubPattern.matcher(param) : paramsSubPattern.matcher(param);
			m1.find();
			
			String subParam = m1.group();
			int index;
			if (subParam.contains("."))
			{
				// For "${p2.name}" subParam is "p2.", giving index 2; for "${p2}" it is "p2", also
				// 2.
				index = Integer.valueOf(subParam.substring(1, subParam.length() - 1));
			}
			else
			{
				index = Integer.valueOf(subParam.substring(1, subParam.length()));
			}
			
			// Placeholders are 1-based, so p0 or a number above parameters.length throws
			// ArrayIndexOutOfBoundsException.
			parameter = parameters[index - 1];
			// "${p2.name}" becomes "p2.name" and then "name", evaluated as SpEL against the second
			// parameter; an empty path uses the parameter's string form.
			String exp = param.substring(2, param.length() - 1).replaceFirst(subParam, "");
			String result;
			if (StringUtils.isBlank(exp))
			{
				result = String.valueOf(parameter);
			}
			else
			{
				result = String.valueOf(spelParser.parseExpression(exp).getValue(context, parameter));
			}
			
			input = input.replace(param, StringUtils.replaceChars(result, SPECIALS, STAND_INS));
		}
		
		// With a null result the ${r...} placeholder stays in the text; only the first one found
		// is evaluated, though replace then swaps every identical copy.
		if (methodResult != null)
		{
			Matcher m2 = resultPattern.matcher(expression);
			if (m2.find())
			{
				String resultParam = m2.group();
				
				String resultExp;
				if (resultParam.contains("."))
				{
					// "${r.total}" gives "total" by skipping the "${r." prefix; "${r}" gives an
					// empty path.
					resultExp = resultParam.substring(4, resultParam.length() - 1);
				}
				else
				{
					resultExp = resultParam.substring(3, resultParam.length() - 1);
				}
				
				String result;
				if (StringUtils.isBlank(resultExp))
				{
					result = String.valueOf(methodResult);
				}
				else
				{
					result = String.valueOf(spelParser.parseExpression(resultExp).getValue(context, methodResult));
				}
				
				input = input.replace(resultParam, StringUtils.replaceChars(result, SPECIALS, STAND_INS));
			}
		}
		
		return input;
	}
	
	private void initContext()
	{
		StandardEvaluationContext newContext = new StandardEvaluationContext();
		newContext.setBeanResolver(new BeanFactoryResolver(SpringContextUtil.getContext()));
		context = newContext;
	}
	
	/**
	 * Evaluates the first #{...} block against the auditing helper and processes the remaining text in a forked task.
	 */
	@Override
	protected String compute()
	{
		String expression = processingExpression;
		
		if (expression == null)
		{
			expression = this.expression;
		}
		
		StringBuilder builder = new StringBuilder();
		StringBuilder exp = new StringBuilder();
		
		StringBuilder rest = new StringBuilder();
		boolean toRest = false;
		
		char[] chars = expression.toCharArray();
		
		// Text before the first "#{" goes to builder; braces are counted, so "a #{x{y}} b" gives
		// builder "a ", exp "x{y}" and rest " b".
		for (int i = 0; i < chars.length; i++)
		{
			if (toRest)
			{
				rest.append(chars[i]);
				continue;
			}
			
			if (chars[i] != '#')
			{
				builder.append(chars[i]);
			}
			else
			{
				if (i + 1 < chars.length && chars[i + 1] == '{')
				{
					i = i + 2;
					
					int bracketCount = 1;
					for (; i < chars.length; i++)
					{
						if (chars[i] == '{')
						{
							bracketCount++;
						}
						else if (chars[i] == '}')
						{
							bracketCount--;
						}
						
						if (bracketCount == 0)
						{
							break;
						}
						else
						{
							exp.append(chars[i]);
						}
					}
					
					// A block that never closes reaches the end of the text with a positive count.
					if (bracketCount != 0)
					{
						throw new RuntimeException("Brackets do not match! Input : " + expression);
					}
					
					toRest = true;
				}
				else
				{
					builder.append(chars[i]);
				}
			}
		}
		
		// With no #{...} block in the text, builder already holds all of it.
		if (exp.toString().length() == 0)
		{
			return builder.toString();
		}
		
		AuditingExpressionParser parser = new AuditingExpressionParser(rest.toString());
		// The remainder is forked before this block is evaluated, so both run in parallel and are
		// joined below.
		parser.fork();
		
		// A block that still contains ${ is written back unchanged for a later pass, once its
		// placeholders are filled.
		if (exp.toString().contains("${"))
		{
			builder.append("#{").append(exp).append("}");
		}
		else
		{
			AuditingHelper auditingHelper = SpringContextUtil.getContext().getBean(AuditingHelper.class);
			// Values sit in quoted literals, where a quote is doubled.
			String spelExp = StringUtils.replaceChars(exp.toString(), "\uE07B\uE07D", "{}").replace("\uE027", "''");
			String spelResult = spelParser.parseExpression(spelExp).getValue(context, auditingHelper).toString();
			
			// The block's result is treated like a spliced value, so its braces and quotes cannot
			// start another expression.
			builder.append(StringUtils.replaceChars(spelResult, SPECIALS, STAND_INS));
		}
		
		builder.append(parser.join());
		
		return builder.toString();
	}
}
