/*
 * Builds a configuration table named CommonConfigTable that holds one row of communication
 * settings, which subclasses combine into a ConfigurationTableCollection through build(). The
 * constructor first gives the table a data shape of twelve typed fields. It then adds a single row
 * holding defaults for five integer fields. The setters overwrite values in that first row. Each
 * setter ignores null and, if the write fails, logs a warning naming the concrete subclass instead
 * of throwing.
 */
package com.brilabex.communications.common.modules;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationConfigurationBuilderBase {
	/**
	 * A static logger shared by all subclasses; warnings include getClass().getSimpleName() to
	 * tell the modules apart.
	 */
	protected static Logger _logger = LoggerFactory.getLogger( CommunicationConfigurationBuilderBase.class );
	/**
	 * Field initializers run before the constructor body, so the table already exists when the
	 * constructor names and shapes it.
	 */
	protected ConfigurationTable _commonConfig = new ConfigurationTable();
	protected ConfigurationTable getCommonTable() {
		return _commonConfig;
	}
	
	public abstract ConfigurationTableCollection build();

	/**
	 * Shaping and seeding both happen during construction, so every setter can rely on the table
	 * having a shape and a first row.
	 */
	public CommunicationConfigurationBuilderBase() {
		_commonConfig.setName( CommunicationConfigConstants.CommonConfigTable );
		initializeConfigurationTable();
		initializeCommonSettings();
	}

	/**
	 * Initialize the base configuration settings
	 */
	private void initializeConfigurationTable() {

		// Nine integer and three boolean fields make up the shape; these are the only typed fields
		// the common table defines.
		FieldDefinitionCollection fields = new FieldDefinitionCollection();
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.ConnectTimeout, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.IdleSessionTimeout, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.IdlePingRate, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.MaxBinaryMessageSize, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.MaxTextMessageSize, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.ClientIOThreads, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.UseOIO, BaseTypes.BOOLEAN ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.IgnoreSSLErrors, BaseTypes.BOOLEAN ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.EnableNettyServer, BaseTypes.BOOLEAN ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.AcceptThreads, BaseTypes.INTEGER ) );
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.WorkerThreads, BaseTypes.INTEGER ) );		
		fields.addFieldDefinition( new FieldDefinition( CommunicationConfigConstants.DispatcherThreads, BaseTypes.INTEGER ) );		

		DataShapeDefinition tableShape = new DataShapeDefinition( fields );
		getCommonTable().setDataShape( tableShape );
	}

	/**
	 * Initialize the base configuration settings
	 */
	private void initializeCommonSettings() {
		// Seeds five of the twelve fields; the thread counts and boolean flags are not put into
		// this row here.
		ValueCollection vc = new ValueCollection();
		vc.put( CommunicationConfigConstants.ConnectTimeout, new IntegerPrimitive( CommunicationConfigConstants.DefaultValues.ConnectTimeout ) );
		vc.put( CommunicationConfigConstants.IdleSessionTimeout, new IntegerPrimitive( CommunicationConfigConstants.DefaultValues.IdleSessionTimeout ) );
		vc.put( CommunicationConfigConstants.IdlePingRate, new IntegerPrimitive( CommunicationConfigConstants.DefaultValues.IdlePingRate ) );
		vc.put( CommunicationConfigConstants.MaxBinaryMessageSize, new IntegerPrimitive( CommunicationConfigConstants.DefaultValues.MaxBinaryMessageSize ) );
		vc.put( CommunicationConfigConstants.MaxTextMessageSize, new IntegerPrimitive( CommunicationConfigConstants.DefaultValues.MaxTextMessageSize ) );
		// This is the table's only row, which is why every setter writes through getFirstRow().
		getCommonTable().addRow( vc );
	}
	
	/**
	 * Null means keep the current value: setConnectTimeout(null) leaves the default 10000, while
	 * setConnectTimeout(5000) replaces it. An exception from the write is caught and logged, so
	 * the caller cannot tell a failed update from a successful one.
	 */
	public void setConnectTimeout(Integer value) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.ConnectTimeout, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set Connect Timeout [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
	public void setIdleSessionTimeout(Integer value) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.IdleSessionTimeout, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set Idle Session Timeout [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
	public void setIdlePingRate(Integer value) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.IdlePingRate, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set Idle Ping Rate [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
	public void setMaxBinaryMessageSize(Integer value) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.MaxBinaryMessageSize, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set Max BinaryMessageSize [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
	public void setMaxTextMessageSize(Integer value) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.MaxTextMessageSize, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set Max TextMessageSize [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
	/**
	 * DispatcherThreads has a field in the shape, but the seeded row has no entry for it until
	 * this setter writes one.
	 */
	public void setDispatcherThreads( Integer value ) {
		if( value == null )
			return;
		
		try {
			getCommonTable().getFirstRow().SetIntegerValue( CommunicationConfigConstants.DispatcherThreads, value);
		} catch (Exception x)  {
			_logger.warn("Unable to set DispatcherThreads [module: {}] {}", this.getClass().getSimpleName(), x.getMessage() );
		}
	}
	
}
